/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long Toast,
 * with the owner as context.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
   final Audio267937 owner;


   TrackInfoErrorRunnable( Audio267937 owner )
   {
      this.owner = owner;
   }



   @Override
   public final void run()
   {
      owner.removeDialog( 3 );
      Toast.makeText( owner,
                      R.string.unable_to_get_track_info,
                      Toast.LENGTH_LONG ).show();
   }

}  // end class TrackInfoErrorRunnable
