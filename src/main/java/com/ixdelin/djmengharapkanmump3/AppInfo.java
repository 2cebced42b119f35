/*
 * Resolves the app's display name from either an explicit string resource or the application's
 * label.
 */
package com.ixdelin.djmengharapkanmump3;

import android.content.Context;

/**
 * The app's name, for share texts.
 */
public final class AppInfo {

    private AppInfo() {
    }

    public static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The name from its string resource, or the app's label when no resource is given.
     */
    public static String getName(Context context, int resId) {
        // Ids of 0 or below, such as the -1 that Audio599681 starts with, take the label branch.
        return resId > 0 ? context.getString(resId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
