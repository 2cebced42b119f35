/*
 * Resolves attributes against a context's theme with static helpers. One helper returns the
 * resource an attribute references. The colour helpers return a plain colour int, taking a colour
 * state list's default colour when the attribute names a resource. obtainTheme wraps a context in
 * another theme so these helpers read that theme's values.
 */
package com.ixdelin.djmengharapkanmump3;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from theme attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme names, or 0 when it names none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are not followed, so a reference attribute leaves its resource id in data;
        // any other type, or an attribute the theme lacks, gives 0.
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE
                ? value.data : 0;
    }

    public static Context obtainTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour, the colour of active controls on the toolbar.
     */
    public static int getPrimaryColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, for inactive controls; primary when there is none.
     */
    public static int getSecondaryColor(Context themed, int primary) {
        TypedValue value = new TypedValue();
        // Only whether the attribute exists is checked here; getAttrColor reads its colour.
        return themed.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)
                ? getAttrColor(themed, android.R.attr.textColorSecondary) : primary;
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With references followed, resourceId is set when the value comes from a resource and
        // data holds an inline colour otherwise. An absent attribute leaves both at 0, so the
        // result is 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0
                ? ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor() : value.data;
    }
}
