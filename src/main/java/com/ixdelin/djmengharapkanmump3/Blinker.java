/*
 * Repeats an action on the main thread every half second. start posts a tick that runs the action
 * and then reposts itself, and stop removes the queued tick. The running flag keeps a second start
 * from launching a parallel chain.
 */
package com.ixdelin.djmengharapkanmump3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second from start() until stop(). Starting it
 * while it runs changes nothing.
 */
public class Blinker {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            // Reposts after the action has run, so each interval is measured from the end of the
            // previous run.
            handler.postDelayed(this, 500);
        }
    };

    public Blinker(Runnable action) {
        this.action = action;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        // Clearing the flag lets a later start post a new chain.
        handler.removeCallbacks(tick);
    }
}
