/*
 * Replaces Robolectric's dialog handling on Activity with calls straight into the real Activity
 * methods, so the platform's own managed-dialog code runs in tests. Each overridden method builds
 * a reflector over realActivity and calls its @Direct counterpart. showDialog(int) goes through
 * the two-argument form with null args, so both entry points share one path.
 */
package com.ixdelin.djmengharapkanmump3;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Lets an activity's managed dialogs work as on Android: each showDialog prepares the dialog
 * again, and the dialogs showing are saved and restored when the activity is recreated.
 * Robolectric's own ShadowActivity keeps them apart and prepares a dialog only once.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {

    @ForType(Activity.class)
    interface Dialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Dialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void showDialog(int id) {
        showDialog(id, null);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Dialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Dialogs.class, realActivity).removeDialog(id);
    }
}
