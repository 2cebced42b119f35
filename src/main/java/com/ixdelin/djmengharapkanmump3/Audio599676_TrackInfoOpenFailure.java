/*
 * Gives an Audio599676 screen a fallback when an item's file cannot be opened for tag reading. It
 * is queued as a Runnable and, when run, ends the lookup and shows dialog 2 using only what the
 * item itself carries.
 */
package com.ixdelin.djmengharapkanmump3;

final class Audio599676_TrackInfoOpenFailure implements Runnable
{
   final Audio599676 owner;
   final AudioItem item;
   Audio599676_TrackInfoOpenFailure( Audio599676 audio, AudioItem audioItem )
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
      Audio599676.clearTrackInfoState( owner );
      Audio599676.prepareTrackInfoDisplay( owner );
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      Audio599676.applyTrackInfoDescription( owner );
      owner.showingTrackInfo = true;
      owner.showDialog( 2 );
   }
}
