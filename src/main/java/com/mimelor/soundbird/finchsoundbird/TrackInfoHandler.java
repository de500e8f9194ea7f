/*
 * Fills the owner's track-info fields from the metadata passed to handleInfo, then replaces dialog
 * 3 with dialog 2; the title and description come from the item, not the metadata.
 */
package com.mimelor.soundbird.finchsoundbird;

final class TrackInfoHandler implements AssetInfoCallback
{
   final Audio267937 owner;
   final AudioItem item;


   TrackInfoHandler( Audio267937 owner,
                     AudioItem item )
   {
      this.owner = owner;
      this.item = item;
   }



   @Override
   public final void handleInfo( final AudioMetaData trackInfo )
   {
      owner.removeDialog( 3 );
      owner.trackInfoTask = null;
      owner.trackInfoTitle = item.title;

      // Null metadata yields blank artist, album and year, the same values ShowTrackInfoRunnable
      // sets.
      if( trackInfo != null )
      {
         owner.trackInfoArtist = trackInfo.getArtist();
         owner.trackInfoAlbum = trackInfo.getAlbum();
         owner.trackInfoYear = trackInfo.getYear();
      }
      else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }

      // Shoutcast text is blank on this path whether or not metadata arrived.
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.pendingTrack = null;
      owner.showDialog( 2 );
   }

}  // end class TrackInfoHandler
