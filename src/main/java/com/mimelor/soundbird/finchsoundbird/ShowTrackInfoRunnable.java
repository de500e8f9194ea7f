/*
 * Runnable that removes dialog 3, clears the owner's pending task and track, and shows dialog 2
 * built only from the item's own title and description.
 */
package com.mimelor.soundbird.finchsoundbird;

final class ShowTrackInfoRunnable implements Runnable
{
   final Audio267937 owner;
   final AudioItem item;


   ShowTrackInfoRunnable( Audio267937 owner,
                          AudioItem item )
   {
      this.owner = owner;
      this.item = item;
   }



   @Override
   public final void run()
   {
      owner.removeDialog( 3 );
      owner.trackInfoTask = null;
      owner.pendingTrack = null;
      owner.trackInfoTitle = item.title;
      // Blanked so values left by an earlier track are not shown with this item.
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog( 2 );
   }

}  // end class ShowTrackInfoRunnable
