package com.ixdelin.djmengharapkanmump3;

import android.widget.Toast;

/**
 * Task for displaying unable to get track info notification
 **/
final class UnableToGetTrackInfoTask implements Runnable {

    /** Parent activity **/
    final Audio599540 audio;

    /**
     * Constructor
     * 
     * @param audio Parent activity
     */
    UnableToGetTrackInfoTask(Audio599540 audio) {

        this.audio = audio;
    } // /constructor

    /**
     * {@inheritDoc}
     **/
    @Override
    public final void run() {

    	// Dialog 3 is removed before the toast appears.
    	this.audio.removeDialog(3);

        // Toast.makeText needs a thread with a Looper, so this task has to run on one, such as the
        // main thread.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    } // /run

} // /class UnableToGetTrackInfoTask
