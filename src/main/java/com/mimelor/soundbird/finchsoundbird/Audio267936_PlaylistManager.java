/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, chosen by the LOAD, EXPAND and SAVE actions. A CANCEL intent is acted on at
 * once in onStartCommand, which flags and cancels the running loader or expander through the
 * volatile fields. The static currentPlaylist carries work between requests: a successful LOAD or
 * EXPAND replaces it, and EXPAND and SAVE read it, so one of those or setCurrentPlaylist must run
 * first. Each step writes a PlaylistStatus both to a field and to private shared preferences,
 * which readStatus and the is* helpers read back for other components. Outcomes go out as
 * broadcasts carrying filename, status or playlist id extras.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio267936_PlaylistManager extends IntentService
{
   /**
    * Last status set by this instance; broadcastError and the not-loaded broadcast copy it into
    * their STATUS extra, so it must be set before they run.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set on the main thread by a CANCEL intent and read on the worker thread; nothing in this
    * class clears it.
    */
   private volatile boolean cancelled;
   /**
    * Held in a field rather than a local so onStartCommand and onDestroy, on the main thread, can
    * mark the running load or save as cancelled.
    */
   private volatile Playlist.PlaylistLoader loader;
   /**
    * The running expansion, kept so onStartCommand or onDestroy can cancel it from the main
    * thread.
    */
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Static, so it outlives each service instance; read by getCurrentPlaylist, EXPAND and SAVE,
    * and replaced by setCurrentPlaylist and by a successful LOAD or EXPAND.
    */
   private static Playlist currentPlaylist;



   public Audio267936_PlaylistManager()
   {
      // IntentService uses this name for its worker thread.
      super( "Audio267936_PlaylistManager" );

   }  // end Audio267936_PlaylistManager()



   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;

   }  // end getCurrentPlaylist()



   static boolean isExpanding( ContextWrapper context )
   {
      // Reads the persisted status, so it reflects the last step of any instance, even one that
      // has stopped.
      return ( readStatus( context ) == PlaylistStatus.EXPANDING );

   }  // end isExpanding( ContextWrapper )



   static boolean isLoading( ContextWrapper context )
   {
      // EXPANDING counts here as well as in isSaving, so during an expansion both isLoading and
      // isSaving return true.
      final PlaylistStatus status = readStatus( context );
      return ( ( status == PlaylistStatus.LOADING )
            || ( status == PlaylistStatus.EXPANDING ) );

   }  // end isLoading( ContextWrapper )



   static boolean isSaving( ContextWrapper context )
   {
      final PlaylistStatus status = readStatus( context );
      return ( ( status == PlaylistStatus.SAVING )
            || ( status == PlaylistStatus.EXPANDING ) );

   }  // end isSaving( ContextWrapper )



   /**
    * Returns null when the loader is cancelled, has failed or is stale, when the file is not
    * found, or on an IO error. A cancelled loader leaves the status at LOADING; a failed one
    * sets ERROR_LOADING. A max age of zero or less turns off the age check. For example, with
    * the one-day default of 86,400,000 ms, a file stamped two hours ago (7,200,000 ms) is FRESH.
    */
   private Playlist loadPlaylist( final String filename,
                                  final long maxAgeInMilliseconds )
   {
      Playlist result = null;
      // Stored in the field before the load starts so a CANCEL arriving during the read can set
      // its state to CANCELLED; the isCancelled test below then skips building a playlist.
      loader = new Playlist.PlaylistLoader();

      if( loader != null )
      {
         try
         {
            // A negative age (e.g. after a clock change) counts as stale
            // unless no maximum age is given.
            final long nowInMilliseconds = System.currentTimeMillis();

            loader.load( this, filename );

            if( ( loader.isCancelled() == false )
                  && ( loader.hasFailed() == false ) )
            {
               // Age is measured from the time taken before the load to the loaded file's
               // lastModified stamp; for example, a stamp 5,000 ms ahead of that time gives an age
               // of -5,000.
               final long loaderAgeInMilliseconds =
                     ( nowInMilliseconds - loader.lastModified );

               if( ( maxAgeInMilliseconds <= 0 )
                     || ( ( loaderAgeInMilliseconds >= 0 )
                           && ( loaderAgeInMilliseconds <= maxAgeInMilliseconds ) ) )
               {
                  // Only a fresh file becomes a Playlist; a stale one sets STALE and returns null,
                  // which the LOAD branch reports as PLAYLIST_NOT_LOADED carrying that status.
                  result = loader.createPlaylist( this );
                  setStatus( PlaylistStatus.FRESH );
               }
               else
               {
                  setStatus( PlaylistStatus.STALE );
               }
            }
            else if( loader.hasFailed() )
            {
               setStatus( PlaylistStatus.ERROR_LOADING );
            }
         }
         catch( final FileNotFoundException e )
         {
            // FileNotFoundException is a subclass of IOException, so its catch must stay first or
            // NOT_FOUND would never be set.
            setStatus( PlaylistStatus.NOT_FOUND );
         }
         catch( final IOException e )
         {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
         }
      }

      return result;

   }  // end loadPlaylist( String, long )



   static PlaylistStatus readStatus( ContextWrapper context )
   {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;

      // The preference file name and the STATUS key must match those written by setStatus.
      final SharedPreferences settings =
            context.getSharedPreferences( "com.mimelor.soundbird.finchsoundbird.Audio267936.PlaylistManager",
                                          MODE_PRIVATE );

      if( ( settings != null )
            && settings.contains( "STATUS" ) )
      {
         // The stored string must be a PlaylistStatus constant name, since Enum.valueOf throws
         // IllegalArgumentException otherwise; setStatus writes status.name().
         result =
               PlaylistStatus.valueOf( settings.getString( "STATUS",
                                                           PlaylistStatus.UNKNOWN.name() ) );
      }

      return result;

   }  // end readStatus( ContextWrapper )



   static void setCurrentPlaylist( final Playlist playlist )
   {
      // Lets callers outside the service supply the playlist that EXPAND and SAVE will use.
      currentPlaylist = playlist;

   }  // end setCurrentPlaylist( Playlist )



   private void savePlaylist( final Playlist playlist,
                              final String filename )
   {
      boolean playlistSaved = false;

      // A null playlist or a null or empty filename skips the save and falls through to the error
      // path below.
      if( ( playlist != null )
            && ( filename != null )
            && ( !filename.equals( "" ) ) )
      {
         setStatus( PlaylistStatus.SAVING );
         // Replaces the loader field with one wrapping the playlist; while the status is SAVING,
         // onDestroy leaves it running.
         loader = new Playlist.PlaylistLoader( playlist );

         if( loader != null )
         {
            try
            {
               loader.save( this, filename );
               // Set only after save returns without throwing, so an IOException leaves it false
               // and reaches the error path.
               playlistSaved = true;
               setStatus( PlaylistStatus.SAVED );

               final Intent intent = new Intent();
               intent.setAction( "com.mimelor.soundbird.finchsoundbird.Audio267936.PlaylistManager.broadcast.PLAYLIST_SAVED" );
               intent.addCategory( Intent.CATEGORY_DEFAULT );
               intent.putExtra( "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", filename );
               sendBroadcast( intent );
            }
            catch( final IOException e )
            {
               e.printStackTrace();
            }
         }
      }

      // Bad input and IOException both end here; ERROR_SAVING is set before broadcastError so the
      // ERROR broadcast reports it, and a null filename is left out of that broadcast.
      if( !playlistSaved )
      {
         setStatus( PlaylistStatus.ERROR_SAVING );
         broadcastError( filename, null );
      }

   }  // end savePlaylist( Playlist, String )



   private void setStatus( final PlaylistStatus status )
   {
      // The field is updated first so this instance's broadcasts see the new status even if the
      // preferences are unavailable.
      this.status = status;

      final SharedPreferences settings =
            getSharedPreferences( "com.mimelor.soundbird.finchsoundbird.Audio267936.PlaylistManager",
                                  MODE_PRIVATE );

      if( settings != null )
      {
         final SharedPreferences.Editor editor = settings.edit();

         if( editor != null )
         {
            editor.putString( "STATUS",
                              status.name() );
            // commit writes synchronously, so a readStatus from another component right after this
            // call sees the new value.
            editor.commit();
         }
      }

   }  // end setStatus( PlaylistStatus )



   private void broadcastError( final String filename,
                                final String playlistId )
   {
      final Intent intent = new Intent();
      intent.setAction( "com.mimelor.soundbird.finchsoundbird.Audio267936.PlaylistManager.broadcast.ERROR" );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      // Copies the status field, so callers must call setStatus first; every caller in this class
      // does.
      intent.putExtra( "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS",
                       status.name() );

      // A null filename or id is omitted, so receivers must expect either extra to be absent.
      if( filename != null )
      {
         intent.putExtra( "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME",
                          filename );
      }

      if( playlistId != null )
      {
         intent.putExtra( "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.PLAYLIST_ID",
                          playlistId );
      }

      sendBroadcast( intent );

   }  // end broadcastError( String, String )



   @Override
   public void onCreate()
   {
      super.onCreate();

   }  // end onCreate()



   @Override
   public void onDestroy()
   {
      // Don't interrupt a save in progress; otherwise stop the loader and the
      // expander.
      if( ( status != PlaylistStatus.SAVING )
            && ( loader != null )
            && ( loader.isPending()
                  || loader.isRunning() ) )
      {
         // Sets the state directly, the same way the CANCEL handler in onStartCommand does.
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if( ( expander != null )
            && ( expander.isPending()
                  || expander.isRunning() ) )
      {
         expander.cancel();
      }

      super.onDestroy();

   }  // end onDestroy()



   @Override
   protected void onHandleIntent( Intent intent )
   {
      // Runs on the worker thread; a null intent is ignored.
      if( intent != null )
      {
         final String action = intent.getAction();

         if( "com.mimelor.soundbird.finchsoundbird.Audio267936.PlaylistManager.action.LOAD".equals( action ) )
         {
            // 1000 × 60 × 60 × 24 = 86,400,000 ms, used when the intent has no MAX_AGE_MILLISECS
            // extra; the product fits in an int before widening to long.
            final long defaultMaxAgeMilliseconds = ( 1000 * 60 * 60 * 24 );  // 1 day
            String filename = null;

            // Set before the filename is checked, so observers see LOADING for the whole request,
            // including one that fails validation.
            setStatus( PlaylistStatus.LOADING );
            filename =
                  intent.getStringExtra( "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME" );
            final long maxAgeInMilliseconds =
                  intent.getLongExtra( "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                       defaultMaxAgeMilliseconds );

            if( ( filename != null )
                  && ( !filename.equals( "" ) ) )
            {
               final Playlist playlist = loadPlaylist( filename,
                                                       maxAgeInMilliseconds );

               // The service may have been cancelled while loading.
               if( cancelled
                     || ( ( loader != null )
                           && loader.isCancelled() )
                     || ( ( expander != null )
                           && expander.isCancelled() ) )
               {
                  // Checked before the null-playlist branch because a cancelled loader also makes
                  // loadPlaylist return null, which would otherwise be reported as
                  // PLAYLIST_NOT_LOADED with status LOADING.
                  setStatus( PlaylistStatus.CANCELLED_LOADING );
                  broadcastError( filename, null );
               }
               else if( playlist != null )
               {
                  if( playlist != null )
                  {
                     final Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction( "com.mimelor.soundbird.finchsoundbird.Audio267936.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                     broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                     // Set before the broadcast so receivers calling getCurrentPlaylist already
                     // get the loaded playlist; the status stays FRESH from loadPlaylist.
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra( "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME",
                                               filename );
                     sendBroadcast( broadcastIntent );
                  }
               }
               else
               {
                  // The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction( "com.mimelor.soundbird.finchsoundbird.Audio267936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                  broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                  broadcastIntent.putExtra( "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS",
                                            status.name() );
                  broadcastIntent.putExtra( "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME",
                                            filename );
                  sendBroadcast( broadcastIntent );
               }
            }
            else
            {
               setStatus( PlaylistStatus.ERROR_LOADING );
               broadcastError( filename, null );
            }
         }
         else if( "com.mimelor.soundbird.finchsoundbird.Audio267936.PlaylistManager.action.EXPAND".equals( action ) )
         {
            boolean shouldSavePlaylist = false;
            setStatus( PlaylistStatus.EXPANDING );
            // One snapshot of the static field, so a setCurrentPlaylist call during expansion does
            // not change the source.
            final Playlist sourcePlaylist = currentPlaylist;

            if( sourcePlaylist != null )
            {
               final String sourcePlaylistId = sourcePlaylist.id;
               Playlist expandedPlaylist = null;

               // Each of the four ids defaults to 0 when absent, and getStringArray throws
               // Resources.NotFoundException for an id it cannot find, so callers must supply all
               // four.
               final int filesResourceId =
                     intent.getIntExtra( "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID",
                                         0 );

               final int titlesResourceId =
                     intent.getIntExtra( "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID",
                                         0 );

               final int descriptionsResourceId =
                     intent.getIntExtra( "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                         0 );

               final int trackTypesResourceId =
                     intent.getIntExtra( "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                         0 );

               String filename =
                     intent.getStringExtra( "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME" );
               // A null filename passes this test, so SAVE_AFTER_EXPANDING can still be honoured
               // and savePlaylist then reports ERROR_SAVING; only an empty string turns saving
               // off.
               if( !"".equals( filename ) )
               {
                  shouldSavePlaylist =
                        intent.getBooleanExtra( "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                false );
               }

               // A CANCEL handled before this point skips the expansion entirely and reports the
               // source playlist id.
               if( cancelled )
               {
                  setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  broadcastError( (String) null,
                                  sourcePlaylist.id );
               }
               else if( sourcePlaylist != null )
               {
                  final Resources resources = getResources();

                  if( resources != null )
                  {
                     expander = new Playlist.PlaylistExpander( sourcePlaylist.id,
                                                               sourcePlaylist.title );

                     if( expander != null )
                     {
                        final String[] files =
                              resources.getStringArray( filesResourceId );
                        final String[] titles =
                              resources.getStringArray( titlesResourceId );
                        final String[] descriptions =
                              resources.getStringArray( descriptionsResourceId );
                        final String[] trackTypes =
                              resources.getStringArray( trackTypesResourceId );

                        // The expander gets only the id and title in its constructor, so the rest
                        // of the metadata is copied here.
                        expander.folder = sourcePlaylist.folder;
                        expander.source = sourcePlaylist.source;

                        expandedPlaylist = expander.expand( files,
                                                            titles,
                                                            descriptions,
                                                            trackTypes ).build();
                     }
                  }
               }

               if( status == PlaylistStatus.CANCELLED_EXPANDING )
               {
                  // The cancel check above has already reported this request.
               }
               // The service may have been cancelled while expanding.
               else if( ( expander != null )
                     && expander.isCancelled() )
               {
                  // Tested before the result, so a cancelled expansion is reported as cancelled
                  // even when it produced a playlist, and that playlist is dropped.
                  setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  broadcastError( (String) null,
                                  sourcePlaylistId );
               }
               else if( expandedPlaylist != null )
               {
                  setStatus( PlaylistStatus.EXPANDED );

                  if( expandedPlaylist != null )
                  {
                     final Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction( "com.mimelor.soundbird.finchsoundbird.Audio267936.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                     broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                     // As with LOAD, the current playlist is replaced before the broadcast goes
                     // out.
                     currentPlaylist = expandedPlaylist;
                     broadcastIntent.putExtra( "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.PLAYLIST_ID",
                                               expandedPlaylist.id );
                     sendBroadcast( broadcastIntent );
                  }

                  // The save runs on this same worker thread after the EXPANDED broadcast, moving
                  // the status on to SAVING and then SAVED or ERROR_SAVING.
                  if( shouldSavePlaylist )
                  {
                     savePlaylist( expandedPlaylist,
                                   filename );
                  }
               }
               else
               {
                  // Reached when no expanded playlist was produced, for example when getResources
                  // returned null.
                  setStatus( PlaylistStatus.ERROR_EXPANDING );
                  broadcastError( (String) null,
                                  sourcePlaylistId );
               }
            }
            else
            {
               // With no current playlist there is nothing to expand; the ERROR broadcast carries
               // only the status.
               setStatus( PlaylistStatus.ERROR_EXPANDING );
               broadcastError( (String) null,
                               (String) null );
            }
         }
         else if( "com.mimelor.soundbird.finchsoundbird.Audio267936.PlaylistManager.action.SAVE".equals( action ) )
         {
            // SAVING is set here and again inside savePlaylist; a null current playlist or a null
            // or empty filename ends in ERROR_SAVING.
            setStatus( PlaylistStatus.SAVING );
            final String filename =
                  intent.getStringExtra( "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME" );
            savePlaylist( currentPlaylist,
                          filename );
         }
         else if( "com.mimelor.soundbird.finchsoundbird.Audio267936.PlaylistManager.action.CANCEL".equals( action ) )
         {
            // Cancelling is handled in onStartCommand( Intent, int, int ).
         }
      }

   }  // end onHandleIntent( Intent )



   @Override
   public int onStartCommand( final Intent intent,
                              final int flags,
                              final int startId )
   {
      // onStartCommand runs on the main thread before super queues the intent, so a CANCEL here
      // reaches the job already running instead of waiting behind it.
      if( intent != null )
      {
         final String action = intent.getAction();

         if( "com.mimelor.soundbird.finchsoundbird.Audio267936.PlaylistManager.action.CANCEL".equals( action ) )
         {
            cancelled = true;

            if( loader != null )
            {
               // Unlike onDestroy, this marks the loader cancelled even while a save is in
               // progress.
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if( expander != null )
            {
               expander.cancel();
            }

            // Stopping leads to onDestroy, which repeats the cancellation for any loader or
            // expander that is still pending or running.
            stopSelf();
         }
      }

      // Super still queues the CANCEL intent, which later reaches onHandleIntent and does nothing
      // there.
      return super.onStartCommand( intent,
                                   flags,
                                   startId );

   }  // end onStartCommand( Intent, int, int )

}  // end class Audio267936_PlaylistManager
