package com.mimelor.soundbird.finchsoundbird;

final class TrackInfoHandler implements TrackInfoListener
{
   final Audio267937 owner;
   final AudioItem item;


   TrackInfoHandler( Audio267937 owner,
                     AudioItem item )
   {
      this.owner = owner;
      this.item = item;
   }



   /**
    * A null trackInfo blanks artist, album and year, so values from an earlier track never show.
    */
   @Override
   public final void onTrackInfo( final TrackInfo trackInfo )
   {
      // Dialog 3 is removed first and dialog 2 is shown last, so it reads the fields set here.
      owner.removeDialog( 3 );
      owner.dismissProgressDialog();
      owner.trackInfoTitle = item.title;

      if( trackInfo != null )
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

      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.showTrackInfoAlert();
      owner.showingTrackInfo = true;
      owner.startProgressDialog();
      owner.showDialog( 2 );
   }

}  // end class TrackInfoHandler
