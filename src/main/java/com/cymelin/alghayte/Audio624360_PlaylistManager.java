/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome with local broadcasts. A load reads a playlist file
 * through a PlaylistLoader. An expand builds a new playlist from the shared current playlist and
 * four string-array resources through a PlaylistExpander. A save writes the current playlist to a
 * file. Each step records its PlaylistStatus in the instance field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is... helpers. The
 * static currentPlaylist hands results between steps: load and expand replace it, and expand and
 * save read it.
 */
package com.cymelin.alghayte;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio624360_PlaylistManager extends IntentService {     
        
        public Audio624360_PlaylistManager() {
               // IntentService uses this name for its worker thread, so it matters only when
               // reading thread dumps or logs.
               super("Audio624360_PlaylistManager");
        }

        /**
         * Key in the PREFS_NAME preferences file that holds the name() of the latest
         * PlaylistStatus. It is written by putStatus and read by readStatus.
         */
        public static final String SP_KEY           = "STATUS";

                
        /**
         * Action and broadcast names start with this prefix. Extras use EXTRA_BASE instead, which
         * does not include the Audio624360 part, so receivers must use those exact keys.
         */
        public static final String PREFIX = "com.cymelin.alghayte.Audio624360.PlaylistManager.";

        private static final String PREFS_NAME = "com.cymelin.alghayte.Audio624360.PlaylistManager";

        private static final String ACTION_BASE        = PREFIX + "action.";
        private static final String ACTION_LOAD        = ACTION_BASE + "LOAD";
        private static final String ACTION_CANCEL      = ACTION_BASE + "CANCEL";
        private static final String ACTION_EXPAND      = ACTION_BASE + "EXPAND";
        private static final String ACTION_SAVE        = ACTION_BASE + "SAVE";
        
        private static final String BROADCAST_BASE     = PREFIX + "broadcast.";
        private static final String BROADCAST_LOADED   = BROADCAST_BASE + "PLAYLIST_LOADED";
        private static final String BROADCAST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
        private static final String BROADCAST_SAVED    = BROADCAST_BASE + "PLAYLIST_SAVED";
        private static final String BROADCAST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
        private static final String BROADCAST_ERROR    = BROADCAST_BASE + "ERROR";
        
        private static final String EXTRA_BASE                    = "com.cymelin.alghayte.PlaylistManager.extra.";
        private static final String EXTRA_FILENAME                = EXTRA_BASE + "FILENAME";
        private static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_BASE + "MAX_AGE_MILLISECS";
        private static final String EXTRA_FILES_RES_ID            = EXTRA_BASE + "FILES_RES_ID";
        private static final String EXTRA_TITLES_RES_ID           = EXTRA_BASE + "TITLES_RES_ID";
        private static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
        private static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_BASE + "TRACK_TYPES_RES_ID";
        private static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
        private static final String EXTRA_STATUS                  = EXTRA_BASE + "STATUS";
        private static final String EXTRA_PLAYLIST_ID             = EXTRA_BASE + "PLAYLIST_ID";

        /**
         * Mirrors the last value passed to setStatus. It is volatile because onDestroy reads it on
         * the main thread while onHandleIntent writes it on the worker thread.
         */
        private volatile PlaylistStatus status      = PlaylistStatus.UNKNOWN;
                
        /**
         * Static, so it outlives each service instance; the service may be destroyed and recreated
         * between intents while the playlist stays in the process.
         */
        private static Playlist currentPlaylist     = null;
        /**
         * A new loader is created for each load and save. It is held here so the main-thread paths
         * in onStartCommand and onDestroy can reach one that is running on the worker thread.
         */
        private volatile Playlist.PlaylistLoader   playlistLoader   = null;
        private volatile Playlist.PlaylistExpander playlistExpander = null;
        
        /**
         * Set only by a cancel intent and checked by the load and expand branches; nothing in this
         * class resets it on the same instance.
         */
        private volatile boolean cancelled = false;
                
        private LocalBroadcastManager broadcaster;


        /**
         * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs
         * only when the age is above 0.
         */
        static Intent createLoadIntent(Context context, String filename) {
               Intent intent = new Intent(ACTION_LOAD, null, context, Audio624360_PlaylistManager.class);
               intent.putExtra(EXTRA_FILENAME, filename);
               intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
               return intent;
        }


    @Override
    public void onCreate() {
           super.onCreate();
           // Every broadcast method uses this instance, and they all run after onCreate.
           broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
           // A running load or save is flagged STOPPED unless the recorded status is SAVING. A
           // running expander is cancelled directly.
           if((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
                    ((playlistLoader.isLoading() || playlistLoader.isSaving())))
                 playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;

           if((playlistExpander != null) && ((playlistExpander.isAddingTracks() || playlistExpander.isBuilding()))) {
                 playlistExpander.cancel();
           }
           
           super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
           // Runs on the calling thread before the intent is queued, so a cancel takes effect
           // while earlier work is still blocking the worker thread instead of waiting behind it.
           if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
                 cancelled = true;
                 if(playlistLoader != null) playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
                 if(playlistExpander != null) playlistExpander.cancel();
                 stopSelf();
           }
           
           // The cancel intent is still queued here as well and later reaches the empty cancel
           // branch of onHandleIntent.
           return super.onStartCommand(intent, flags, startId);
    }


    
    /**
     * Runs on the worker thread, handling one intent at a time in arrival order, and dispatches on
     * the action string.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
                 if(intent != null) {
                        String action = intent.getAction();
                
                        if(ACTION_LOAD.equals(action)) {
                              // LOADING is written before any work, so isLoadingOrExpanding
                              // reports true for the whole load.
                              setStatus(PlaylistStatus.LOADING);
                              
                              final String filename    = intent.getStringExtra(EXTRA_FILENAME);
                              // When the extra is missing the default is one day. createLoadIntent
                              // always sets 0 instead.
                              final long max_age_milli_secs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                              Playlist playlist = null;
                              // A null or empty filename skips loading and reports ERROR_LOADING
                              // with an error broadcast.
                              if((filename != null) && !"".equals(filename)) {
                                    playlist = loadPlaylist(filename, max_age_milli_secs);
                              }
                              else {
                                      setStatus(PlaylistStatus.ERROR_LOADING);
                                      broadcastError(filename, null);
                                      return;
                              }
                              
                              // If any of the three cancel markers is set, the result is discarded
                              // and reported as cancelled. Otherwise a null playlist leads to the
                              // not-loaded broadcast rather than the error broadcast.
                              if(cancelled == false &&
                                      ((playlistLoader == null) || playlistLoader.isCancelled() == false) &&
                                      ((playlistExpander == null) || (playlistExpander.isCancelled() == false))) {
                                    
                                    if(playlist != null) {
                                          if(playlist != null) {
                                                // broadcast
                                                Intent broadcast_intent = new Intent();
                                                broadcast_intent.setAction(BROADCAST_LOADED);
                                                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                // currentPlaylist changes only after a successful,
                                                // uncancelled load, so later expand and save intents
                                                // work on this playlist.
                                                currentPlaylist = playlist;
                                                broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                                                // Only the id travels in the broadcast; the playlist
                                                // object itself is reachable through
                                                // getCurrentPlaylist.
                                                broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                                broadcaster.sendBroadcast(broadcast_intent);
                                          }
                                    }
                                    else {
                                          Intent broadcast_intent = new Intent();
                                          broadcast_intent.setAction(BROADCAST_NOT_LOADED);
                                          broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                          // The status says why nothing was loaded: STALE,
                                          // NOT_FOUND or ERROR_LOADING from loadPlaylist.
                                          broadcast_intent.putExtra(EXTRA_STATUS, status.name());
                                          broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                                          broadcaster.sendBroadcast(broadcast_intent);
                                    }
                              }
                              else {
                                      // Overwrites whatever status loadPlaylist set, such as
                                      // FRESH, so receivers see CANCELLED_LOADING.
                                      setStatus(PlaylistStatus.CANCELLED_LOADING);
                                      broadcastError(filename, null);
                              }

                        }
                        else if(ACTION_EXPAND.equals(action)) {
                                setStatus(PlaylistStatus.EXPANDING);

                                // Takes a snapshot of the static field, so a setCurrentPlaylist
                                // call during the expand does not change the source used here.
                                final Playlist source_playlist = currentPlaylist;
                                if(source_playlist == null) {
                                      setStatus(PlaylistStatus.ERROR_EXPANDING);
                                      broadcastError(null, null);
                                      return;
                                }
                                final String source_playlist_id = source_playlist.id;
                                // Each of the four ids defaults to 0 and is passed to
                                // getStringArray. Each must name an existing string-array
                                // resource, because getStringArray throws
                                // Resources.NotFoundException otherwise.
                                final int files_res_id         = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                                final int titles_res_id        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                                final int descriptions_res_id  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                                final int track_types_res_id   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                                final String filename          = intent.getStringExtra(EXTRA_FILENAME);
                                // Only an empty filename blocks saving. For example, a null
                                // filename with the flag true gives true here, and savePlaylist
                                // then reports ERROR_SAVING.
                                final boolean save_after_expanding = (!("".equals(filename))) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                                                                
                                Playlist expanded_playlist = null;
                        
                                // A cancel that arrived before this point stops the expand before
                                // any expander is built.
                                if(cancelled) {
                                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                      broadcastError(null, source_playlist_id);
                                      return;
                                }
                                else if(source_playlist != null) {
                                      
                                      final Resources resources = getResources();
                                      if(resources != null) {
                                            // A new expander is created for each expand and stored
                                            // in the field, so a cancel intent or onDestroy can
                                            // stop it while addTracks or build runs.
                                            playlistExpander = new Playlist.PlaylistExpander(source_playlist.id, source_playlist.path);
                                            if(playlistExpander != null) {
                                                  String [] files     	= resources.getStringArray(files_res_id);
                                                  String [] titles    	= resources.getStringArray(titles_res_id);
                                                  String [] descriptions 	= resources.getStringArray(descriptions_res_id);
                                                  String [] track_types 	= resources.getStringArray(track_types_res_id);
                                                  // These settings are copied from the source so the
                                                  // expanded playlist keeps its expand, shuffle and
                                                  // repeat modes and owner class.
                                                  playlistExpander.expandMode = source_playlist.expandMode;
                                                  playlistExpander.shuffleMode = source_playlist.shuffleMode;
                                                  playlistExpander.repeatMode = source_playlist.repeatMode;
                                                  playlistExpander.ownerClassName = source_playlist.ownerClassName;
                           
                                                  // addTracks returns the expander itself, so build
                                                  // runs on the same object after all four arrays are
                                                  // added.
                                                  expanded_playlist = playlistExpander.addTracks(files, titles, descriptions,
                                                                                    track_types)
                                                                                 .build();
                                            }
                                      }
                                
                                }
                                
                                // A cancel during addTracks or build wins even if build returned a
                                // playlist; that playlist is then neither published nor saved.
                                if(playlistExpander != null && playlistExpander.isCancelled()) {
                                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                      broadcastError(null, source_playlist_id);
                                }
                                else {
                                      if(expanded_playlist != null) {
                                            setStatus(PlaylistStatus.EXPANDED);

                                            // AudioService is told first, before currentPlaylist
                                            // is replaced and before the broadcast goes out.
                                            AudioService.onPlaylistExpanded(expanded_playlist);
                                            
                                            if(expanded_playlist != null) {
                                                  // broadcast
                                                  Intent broadcast_intent = new Intent();
                                                  broadcast_intent.setAction(BROADCAST_EXPANDED);
                                                  broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                  // The expanded playlist becomes current, so a later
                                                  // save intent writes it rather than the source.
                                                  currentPlaylist = expanded_playlist;
                                                  broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
                                                  broadcaster.sendBroadcast(broadcast_intent);
                                            }

                                            // The save runs after the EXPANDED broadcast, so
                                            // receivers get that broadcast first and then a SAVED
                                            // or ERROR broadcast.
                                            if(save_after_expanding) savePlaylist(expanded_playlist, filename);
                                      }
                                      else {
                                              setStatus(PlaylistStatus.ERROR_EXPANDING);
                                              broadcastError(null, source_playlist_id);
                                      }
                                }

                        }
                        else if(ACTION_SAVE.equals(action)) {
                              setStatus(PlaylistStatus.SAVING);
                              final Playlist playlist = currentPlaylist;
                              final String filename   = intent.getStringExtra(EXTRA_FILENAME);
                              
                              // savePlaylist sends the SAVED or ERROR broadcast itself and also
                              // handles a null current playlist.
                              savePlaylist(playlist, filename);
                              // broadcasting on success

                        }
                        else if(ACTION_CANCEL.equals(action)) {
                              // cancelling is handled in onStartCommand
                        }
                        
                 }
    }

    
    
    /**
     * Returns null whenever no playlist is built. The status then carries the reason, except for a
     * cancel that the loader reports without an exception.
     */
    private Playlist loadPlaylist(String filename, long max_age_milli_secs) {
	         // A new loader is made for each call and stored in the field, so a cancel intent or
	         // onDestroy can flag it while load blocks this thread.
	         playlistLoader = new Playlist.PlaylistLoader();
    	     
	         Playlist playlist = null;
	         if(playlistLoader != null) {
                    try {
                           // The age is measured from the moment loading started, not from when it
                           // finished.
                           long started_at = System.currentTimeMillis();
                           playlistLoader.load(this, filename);
                           if(playlistLoader.isCancelled() == false && playlistLoader.hasFailed() == false) {
                                 // For example, with the one-day default of 86,400,000 ms and a
                                 // file saved 90,000,000 ms before started_at, aged exceeds the
                                 // limit, so the status is STALE and null is returned. A negative
                                 // age, meaning a save time after the start, is also STALE.
                                 long aged = started_at - playlistLoader.savedTimeMillis;
                                 // a playlist older than the allowed age is not used
                                 if(max_age_milli_secs > 0 && (aged < 0 || aged > max_age_milli_secs)) {
                                       setStatus(PlaylistStatus.STALE);
                                 }
                                 else {
                                       // The playlist is built only when it is fresh, and FRESH is
                                       // written only after buildPlaylist returns.
                                       playlist = playlistLoader.buildPlaylist(this);
                                       setStatus(PlaylistStatus.FRESH);
                                       AudioService.onPlaylistLoaded(playlist);
                                 }
                           }
                           else if(playlistLoader.hasFailed()) {
                                 setStatus(PlaylistStatus.ERROR_LOADING);
                           }
                    }
                    catch(FileNotFoundException e) {
                           setStatus(PlaylistStatus.NOT_FOUND);
                    }
                    catch(IOException e) {
                           e.printStackTrace();
                           setStatus(PlaylistStatus.ERROR_LOADING);
                    }
             }

             return playlist;
    }

    /**
     * Works from any ContextWrapper without a service instance. It returns UNKNOWN when no status
     * has been stored yet. Values come only from putStatus with name(), so valueOf gets back the
     * stored constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
            PlaylistStatus result = PlaylistStatus.UNKNOWN;
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if(prefs != null) {
                   if(prefs.contains(SP_KEY)) {
                         result = PlaylistStatus.valueOf(prefs.getString(SP_KEY, PlaylistStatus.UNKNOWN.name()));
                   }
            }
            
            return result;
    }

    /**
     * These helpers read the persisted value, so the answer can come from a service run that has
     * already ended.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
 		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));	            
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
 		return (status == PlaylistStatus.EXPANDING);	            
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
           PlaylistStatus status = readStatus(context);
 		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));	            
    }
    
    public static String getPrefix() {
        return PREFIX;
    }

    
    /**
     * Updates the field and the preferences together. commit in putStatus writes synchronously, so
     * a readStatus call after setStatus returns sees the new value.
     */
    private void setStatus(PlaylistStatus state) {
           status = state;
           putStatus(SP_KEY, state);               
    }
    /**
     * Lets other code install a playlist that a later expand or save intent will use without a
     * load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        
        // A null playlist, such as a save before any load or expand, or a null or empty filename,
        // ends in ERROR_SAVING and an error broadcast.
        if(((playlist == null) || (filename == null) || (("".equals(filename))))) {
              setStatus(PlaylistStatus.ERROR_SAVING);
              broadcastError(filename, null);
        }
        else {
                 setStatus(PlaylistStatus.SAVING);
                 // The loader wraps the playlist to write it and replaces any earlier loader in
                 // the field. onDestroy leaves it alone because the status is SAVING here.
                 playlistLoader = new Playlist.PlaylistLoader(playlist);
                 if(playlistLoader != null) {
                     try {
                              playlistLoader.writePlaylist(this, filename);
                              // SAVED is recorded before the broadcast, so a receiver that calls
                              // readStatus already sees SAVED.
                              setStatus(PlaylistStatus.SAVED);
                              // broadcast
                              broadcastPlaylistSaved(filename);
                     }
                     catch(IOException e) {
                         e.printStackTrace();
                         setStatus(PlaylistStatus.ERROR_SAVING);
                         broadcastError(filename, null);
                     }
               }
        }
    }

    // broadcast
    private void broadcastPlaylistSaved(String filename) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The filename lets receivers tell which save finished.
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        // The same preferences file that readStatus reads, opened private to the app.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
            	editor.putString(key, status.name());
                // commit rather than apply, so the status is written before the worker thread
                // moves on.
                editor.commit();
            }
        }
    }

    // broadcast
    private void broadcastError(String filename, String source_playlist_id) {
            // The status extra tells receivers which step failed or was cancelled. For example, an
            // expand with no current playlist sends ERROR_EXPANDING with neither a filename nor a
            // playlist id.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            // Filename and playlist id are added only when non-null, so receivers must treat both
            // extras as optional.
            if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
            if(source_playlist_id != null) intent.putExtra(EXTRA_PLAYLIST_ID, source_playlist_id);
            broadcaster.sendBroadcast(intent);
    }
    
}
