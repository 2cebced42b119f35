package com.ixdelin.djmengharapkanmump3;

/**
 * Listener for data loading
 **/
final class LoadListener implements HtmlTrackInfoTask.LoadListener {

    /** This listener's parent activity **/
    final Audio599540 audio;

    /** Item to load data about **/
    final AudioItem item;

    /**
     * Constructor
     * 
     * @param audio This listener's parent activity
     * @param item Item to load data about
     */
    LoadListener(Audio599540 audio, AudioItem item) {

        // Keeps the activity and item so each result can be written back for this item.
        this.audio = audio;
        this.item = item;
    } // /constructor

    /**
     * Handle playlist loaded event
     * 
     * @param shoutcastStatus Loaded shoutcast status, if available
     **/
    @Override
    public final void onStatusLoaded(ShoutcastStatus shoutcastStatus) {

        // Hands the loaded status, which may be null, and this item to the activity through
        // showTrackInfo.
        this.audio.showTrackInfo(this.item, shoutcastStatus);
    } // /onStatusLoaded

    /**
     * Handle result
     * 
     * @param result Result
     * @param errorType Error type
     **/
    @Override
    public final void onLoadFailed(String result, int errorType) {

        // No info by default
        boolean hasInfo = false;
        // Only error types -1 and -3 count as carrying usable info; any other code leaves
        // lastInfoHtml unchanged.
        switch (errorType) {

            case -1:
            case -3:

                hasInfo = true;
                break;

            default:

                hasInfo = false;
                break;

        } // /switch

        // Has track info
        if (hasInfo) {

            // The result is stored as given, replacing the previous info.
            this.audio.lastInfoHtml = result;
        }
    } // /onLoadFailed

} // /class LoadListener
