/*
 * Routes the result of one asynchronous shoutcast status load back to the owner for the item it
 * was created with. A loaded status goes to showTrackInfo together with that item, and some
 * failures leave their html on the owner.
 */
package com.ixdelin.djmengharapkanmump3;

/**
 * Receives the result of an HtmlTrackInfoTask for one item and passes it to the owner.
 */
final class Audio599681_ShoutcastInfoCallback implements HtmlTrackInfoTask.LoadListener
{
   final Audio599681 owner;
   final AudioItem item;
   Audio599681_ShoutcastInfoCallback( Audio599681 audio, AudioItem audioItem )
   {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void onStatusLoaded( ShoutcastStatus status )
   {
      owner.showTrackInfo( this.item, status );
   }

   @Override
   public final void onLoadFailed( String html, int status )
   {
      // Only codes -1 and -3 store the html in lastBadHtml. Any other failure code is ignored.
      switch ( status )
      {
         case -1 :
         case -3 :
            owner.lastBadHtml = html;
            break;
      }
   }
}
