/*
 * A Runnable bound to one Audio599676 screen, so the dialog removal and the toast it performs run
 * on whatever thread it is posted to.
 */
package com.ixdelin.djmengharapkanmump3;

import android.widget.Toast;

final class Audio599676_TrackInfoUnavailable implements Runnable
{
   final Audio599676 owner;
   Audio599676_TrackInfoUnavailable( Audio599676 audio )
   {
      this.owner = audio;
   }

   /**
    * Dismisses dialog 3 and tells the user the lookup failed.
    */
   public void run()
   {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
