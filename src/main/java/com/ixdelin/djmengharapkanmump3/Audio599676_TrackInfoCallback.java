/*
 * Handles a finished tag lookup for one item on an Audio599676 screen. It copies the item's title
 * and description and the looked-up tags into the owner's fields and then shows the owner's dialog
 * 2; Audio599676's static helpers clear the pending lookup, reset the description and prepare the
 * dialog.
 */
package com.ixdelin.djmengharapkanmump3;

final class Audio599676_TrackInfoCallback implements TrackInfoListener
{
   final Audio599676 owner;
   final AudioItem item;
   Audio599676_TrackInfoCallback( Audio599676 audio, AudioItem audioItem )
   {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo trackInfo)
   {
      // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
      owner.removeDialog(3);
      Audio599676.clearTrackInfoState(owner);
      // The title always comes from the playlist item, never from the tags.
      owner.trackInfoTitle = item.title;
      // A null result still shows the dialog, with empty artist, album and year.
      if ( trackInfo != null )
      {
         owner.trackInfoArtist = trackInfo.artist;
         owner.trackInfoAlbum = trackInfo.album;
         owner.trackInfoYear = trackInfo.year;
      }
      else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }

      // No shoutcast information to show here
      owner.trackInfoShoutcast = "";

      owner.trackInfoDescription = item.description;
      Audio599676.applyTrackInfoDescription( owner );

      owner.showingTrackInfo = true;

      Audio599676.prepareTrackInfoDisplay( owner );
      owner.showDialog( 2 );
   }
}
