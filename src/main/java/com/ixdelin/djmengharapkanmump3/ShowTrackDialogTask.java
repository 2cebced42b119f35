package com.ixdelin.djmengharapkanmump3;

/**
 * Shows the track info dialog without extra metadata
 **/
final class ShowTrackDialogTask implements Runnable {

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
    ShowTrackDialogTask(Audio599540 audio, AudioItem item) {

        this.audio = audio;
        this.item = item;
    } // /constructor

    /**
     * {@inheritDoc}
     **/
    @Override
    public final void run() {

    	// Same display as TrackInfoCallback with no metadata, except that prepareTrackInfoDisplay runs here
    	// before the fields are filled.
    	this.audio.removeDialog(3);

    	Audio599540.clearTrackInfoState(this.audio);

		Audio599540.prepareTrackInfoDisplay(this.audio);

		this.audio.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast are cleared so that nothing from a previous item
		// shows.
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;

		// Runs only after every track info field has been set.
		Audio599540.applyTrackInfoDescription(this.audio);

		// Mark as showing
		this.audio.trackInfoShowing = true;

		// Open track info dialog
		this.audio.showDialog(2);

    } // /run

} // /class ShowTrackDialogTask
