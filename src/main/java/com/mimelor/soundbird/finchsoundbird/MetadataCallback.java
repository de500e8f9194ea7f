/*
 * Passes the outcome of a TrackInfoTask lookup for one item to the owning Audio267937: every
 * result, including null, goes to showTrackInfo, and an error with code -1 or -3 stores its
 * message in owner.lastErrorHtml.
 */
package com.mimelor.soundbird.finchsoundbird;

final class MetadataCallback implements TrackInfoTask.Callback
{
   final Audio267937 owner;
   final AudioItem item;


   MetadataCallback( Audio267937 owner,
                     AudioItem item )
   {
      this.owner = owner;
      this.item = item;
   }



   @Override
   public final void onTrackInfo( TrackResult result )
   {
      // remember a stream without metadata so it is not queried again
      if( result == null )
      {
         owner.lastErrorHtml = item.uri;
      }
      owner.showTrackInfo( item,
                           result );
   }



   @Override
   public final void onError( String error,
                              int errorCode )
   {
      // Any other code is ignored and leaves lastErrorHtml unchanged.
      switch( errorCode )
      {
         case -1:
         case -3:
            owner.lastErrorHtml = error;
            break;
      }
   }

}  // end class MetadataCallback
