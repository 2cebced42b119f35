/*
 * Gives every screen one creation sequence. The subclass answers abstract questions about its
 * layout, toolbar and parent, and this base class acts on the answers at fixed points of the
 * lifecycle. onCreate runs the platform's own onCreate first, then the subclass's setContentView,
 * then reads the support action bar, so the bar is configured only after the layout is in place.
 * onPostCreate first reports the theme's colour and then queues onDelayedAdLoad.
 */
package com.ixdelin.djmengharapkanmump3;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It sets the screen's content before the screen's own onCreate goes
 * on, shows the toolbar with an Up arrow when a parent screen is reachable, and hands the
 * toolbar's colour to onToolbarSwatchReady once the screen is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to go up to.
     */
    public static class ParentChecker {

        /**
         * True when the screen names at least one parent screen class.
         */
        public boolean isReachable(Activity activity, String style) {
            // The style argument plays no part; only the subclass's parent-class array decides. An
            // empty array, or an activity of any other class, gives false.
            return activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /**
     * Read only in onCreate and only when isToolbarEnabled returns true; its answer turns the Up
     * arrow on or off.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    /**
     * backgroundSwatch and titleSwatch are colours, -1 for none.
     */
    protected abstract void onToolbarSwatchReady(int backgroundSwatch, int titleSwatch);

    /**
     * Runs once the screen is laid out, when ads may load without delaying it.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // With no support action bar, neither the Up arrow nor the hide step applies.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        // Posting to the decor view defers the hook until the main thread's queue reaches it,
        // after onPostCreate has returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Completes a menu the screen has inflated; the base adds no items of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
