package com.ixdelin.djmengharapkanmump3;

/**
 * Take track info and show dialog
 **/
final class TrackInfoCallback implements TrackInfoListener {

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
    TrackInfoCallback(Audio599540 audio, AudioItem item) {

        this.audio = audio;
        this.item = item;
    } // /constructor

    /**
     * Process track info
     * 
     * @param trackInfo Track info or null, if none
     **/
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {

        // Dialog 3 is removed before dialog 2 is opened.
        this.audio.removeDialog(3);

        Audio599540.clearTrackInfoState(this.audio);

        // Track info
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo clears the fields to empty strings so that no values from a previously
        // shown item remain.
        if (trackInfo != null) {

            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;

        } else {

            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        } // /if

        // The shoutcast field is always cleared on this path.
        this.audio.trackInfoShoutcast = "";

        this.audio.trackInfoDescription = this.item.description;

        // All track info fields are set before applyTrackInfoDescription runs.
        Audio599540.applyTrackInfoDescription(this.audio);

        // Mark as showing
        this.audio.trackInfoShowing = true;

        // Open track info dialog
        Audio599540.prepareTrackInfoDisplay(this.audio);
        // trackInfoShowing is already true when dialog 2 opens.
        this.audio.showDialog(2);
    } // /onTrackInfoLoaded

} // /class TrackInfoCallback
