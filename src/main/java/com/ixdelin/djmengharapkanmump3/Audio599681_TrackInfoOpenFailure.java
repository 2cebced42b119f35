/*
 * Runnable that replaces dialog 3 with dialog 2 for the captured item. It takes the same steps as
 * the successful track-info callback, but has no loaded result to draw on.
 */
package com.ixdelin.djmengharapkanmump3;

final class Audio599681_TrackInfoOpenFailure implements Runnable
{
   final Audio599681 owner;
   final AudioItem item;
   Audio599681_TrackInfoOpenFailure( Audio599681 audio, AudioItem audioItem )
   {
      this.owner = audio;
      this.item = audioItem;
   }

   /**
    * Fallback that shows only the item's title and description, with every other field empty.
    */
   public void run()
   {
      owner.removeDialog(3);
      Audio599681.clearTrackInfoState( owner );
      // Here the display is prepared before the fields are assigned, so anything it reads from
      // them sees their values from before this run.
      Audio599681.prepareTrackInfoDisplay( owner );
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      Audio599681.applyTrackInfoDescription( owner );
      owner.showingTrackInfo = true;
      owner.showDialog( 2 );
   }
}
