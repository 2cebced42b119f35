/*
 * Holds only the owner, because it changes none of the owner's track-info fields and opens no
 * dialog. The owner also serves as the toast's Context.
 */
package com.ixdelin.djmengharapkanmump3;

import android.widget.Toast;

final class Audio599681_TrackInfoUnavailable implements Runnable
{
   final Audio599681 owner;
   Audio599681_TrackInfoUnavailable( Audio599681 audio )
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
