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

/**
 * <p>
 * This service loads, saves, and expands the current playlist.
 * 
 * Actions are passed to the service in the form of intents. The intents
 * carry the file name and, for expanding, the resources that the new
 * playlist is built from.
 *
 * </p>
 */
public class Audio624353_PlaylistManager extends IntentService {
    
    /**
     * Static, so the playlist outlives each service instance and is shared with callers of
     * getCurrentPlaylist() and setCurrentPlaylist().
     */
    private static Playlist currentPlaylist; // Contains current playlist
    
    /**
     * Volatile because onDestroy() reads it on the main thread while the worker writes it. setStatus()
     * also persists it so other components can read it through readStatus().
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Helper object for loading and saving playlists
    private volatile Playlist.PlaylistLoader loader;
    
    // Helper object for expanding/creating playlists from individual resources
    private volatile Playlist.PlaylistExpander expander;
    
    public Audio624353_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super("Audio624353_PlaylistManager");
        
    }
    
    // For local broadcasts of the results.
    private LocalBroadcastManager broadcastManager;
       
    // Set to true to request cancellation of work.
    private volatile boolean cancelled;
    
    /**
     * Creates an Intent for loading a playlist.
     * @param context Calling context.
     * @param fileName name of playlist file inside this app's directory.
     * @return the load intent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        
        // An explicit component, so only this service receives the intent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio624353_PlaylistManager.class);
        
        intent.putExtra(EXTRA_FILENAME, fileName);
        
        // Intents from this factory always carry 0, so they bypass the one-day default that
        // onHandleIntent() applies when the extra is absent.
        intent.putExtra(
            EXTRA_MAX_AGE_MILLISECS, 
            0L); // A max age of zero disables the age check. 
        
        return intent;
        
    } // end of createLoadIntent()
    
    /**
     * Loads a playlist file.
     * @param fileName File to be loaded.
     * @param maxAgeMillisec Maximum accepted age of the file; zero or less accepts any age.
     * @return the loaded playlist, or null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisec) {
        
        Playlist result = null;
        
        PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
        
        // Create a helper object for loading the playlist.
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            
            try {
            
                // The time is taken before load(), so the age leaves out the loading time. For example,
                // with maxAgeMillisec 86400000 and a timestamp 90000000 ms before now, the age
                // exceeds the limit and the file is STALE.
                long now = System.currentTimeMillis();
            
                loader.load(
                    this, 
                    fileName);
            
                // When the loader is cancelled, null is returned and no status is written here, so
                // the caller's LOADING status remains. A loader error falls through to ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                
                    long age = now - loader.savedTimeMillis;
                
                    if (maxAgeMillisec > 0) {
                
                        // A negative age means a timestamp later than now. It is rejected like an
                        // old file, but only when a positive limit is set.
                        if ((age < 0) || (age > maxAgeMillisec)) {
                    
                            // The playlist is too old to use.
                            setStatus(PlaylistStatus.STALE);
                    
                            // Returns null, so onHandleIntent() broadcasts PLAYLIST_NOT_LOADED
                            // carrying the STALE status.
                            return result;
                    
                        } // end if
                
                    } // end if
                
                    result = loader.buildPlaylist(this);
                    
                    setStatus(PlaylistStatus.FRESH);                    
                    
                    // AudioService is told before onHandleIntent() replaces currentPlaylist and
                    // broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(result);
                
                } // end if
                
                if (!loader.hasFailed()) {
                    
                    return result;
                    
                } // end if
            
            } // end try
            catch (FileNotFoundException ex) {
                
                // FileNotFoundException must be caught before IOException because it is a
                // subclass. Only a missing file yields NOT_FOUND; other I/O errors keep
                // ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
                    
            }
            catch (IOException exception) {
            
                exception.printStackTrace();
                    
            } // end try
            
            // Reached only after an exception or a loader error; otherwise the try block returns.
            setStatus(errorStatus);
            
           } // end if
        
        return result;
        
    } // end of loadPlaylist()

    // Public special URI (intent) actions.
    public static final String ACTION_LOAD =
        "com.cymelin.alghayte.Audio624353.PlaylistManager.action.LOAD";
        
    public static final String ACTION_EXPAND =
        "com.cymelin.alghayte.Audio624353.PlaylistManager.action.EXPAND";
        
    public static final String ACTION_SAVE =
        "com.cymelin.alghayte.Audio624353.PlaylistManager.action.SAVE";
        
    public static final String ACTION_CANCEL =
        "com.cymelin.alghayte.Audio624353.PlaylistManager.action.CANCEL";
    
    /**
     * Broadcast names share this prefix. getActionPrefix() returns the part common to both action
     * and broadcast names.
     */
    private static final String BROADCAST_ACTION_PREFIX = 
        "com.cymelin.alghayte.Audio624353.PlaylistManager.broadcast.";

    /**
     * Extra keys use a different namespace from the action names. Senders and receivers must use
     * these exact constants.
     */
    private static final String EXTRA_FILENAME =
        "com.cymelin.alghayte.PlaylistManager.extra.FILENAME";
    
    private static final String EXTRA_PLAYLIST_ID =
        "com.cymelin.alghayte.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String EXTRA_STATUS =
        "com.cymelin.alghayte.PlaylistManager.extra.STATUS";
    
    /**
     * The status is kept in private shared preferences so the static isExpanding() and similar
     * checks can read it from any context.
     */
    private static final String PREFS_NAME = 
        "com.cymelin.alghayte.Audio624353.PlaylistManager";
    
    private static final String PREFS_STATUS = "STATUS";
    
    private static final String EXTRA_FILES_RES_ID = 
        "com.cymelin.alghayte.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID =
        "com.cymelin.alghayte.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.cymelin.alghayte.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.cymelin.alghayte.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.cymelin.alghayte.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.cymelin.alghayte.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_ACTION_ERROR =
        BROADCAST_ACTION_PREFIX + "ERROR";

    public static String getActionPrefix() { return "com.cymelin.alghayte.Audio624353.PlaylistManager."; }
    
    static PlaylistStatus readStatus(ContextWrapper wrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = 
            wrapper.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE); // So file is not readable by other applications.
        
        // If the saved status is available ...
        if (prefs != null) {
            
            if (prefs.contains(PREFS_STATUS)) {
            
                // The stored value is written with name(), so renaming a PlaylistStatus constant
                // makes valueOf() throw IllegalArgumentException for previously stored values.
                result = 
                    PlaylistStatus
                    .valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
                
            } // end if
            
        } // end if
        
        return result;
        
    } // end of readStatus()
    
    /**
     * Call this before broadcastError(), which puts the status field into its intent.
     */
    private void setStatus(PlaylistStatus status) {
        
        this.status = status;
        
        putStatus(PREFS_STATUS, status);
        
    } // end of setStatus()
    
    private void putStatus(String keyName, PlaylistStatus value) {
     
        SharedPreferences prefs = 
            this.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE); // So file is not readable by other applications.
        
        // If the preferences have been acquired ...
        if (prefs != null) {
        
            SharedPreferences.Editor editor = prefs.edit();
        
            // If the editor has been acquired ...
            if (editor != null) {
            
                editor.putString(keyName, value.name());
                
                // commit() writes synchronously, so a readStatus() issued after this returns sees
                // the new value.
                editor.commit();
                
            } // end if
        
        } // end if
        
    } // end of putStatus()
    
    /**
     * Saves a playlist.
     * @param playlist Playlist to save.
     * @param fileName Output file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        
        // A null or empty name never reaches the loader. It reports ERROR_SAVING with no file name
        // extra when fileName is null.
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            
            setStatus(PlaylistStatus.ERROR_SAVING);
            
            broadcastError(
                fileName, 
                null);
            
            return;
            
        } // end if
        
        setStatus(PlaylistStatus.SAVING);

        PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
        
        boolean saved = false;
        
        // Create a helper object for saving the playlist.
        loader = new Playlist.PlaylistLoader(playlist);        

        // If the loader was created ...
        if (loader != null) {
            
            // Only IOException is caught; any other exception from writePlaylist() propagates to
            // onHandleIntent().
            try {

                loader.writePlaylist(
                    this, 
                    fileName);            
                
                saved = true;
                
            }
            catch (IOException exception) {
            
                exception.printStackTrace();

                saved = false;
                    
            } // end try
            
        } // end if
        
        if (saved) {
            
            setStatus(PlaylistStatus.SAVED);
            
            broadcastSaved(fileName);
            
        } else {
            
            setStatus(errorStatus);
            
            broadcastError(
                fileName, 
                null);
            
        }
        
    } // end of savePlaylist()

    /**
     * Sends a broadcast announcing that the playlist was saved.
     * @param fileName Name of the saved file.
     */
    private void broadcastSaved(String fileName) {
        
        Intent intent = new Intent();
        
        intent.setAction(
            BROADCAST_ACTION_PLAYLIST_SAVED);
        
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(
            EXTRA_FILENAME, 
            fileName);  
        
        // broadcastManager is set in onCreate(), which runs before any intent is handled.
        broadcastManager.sendBroadcast(intent);

    } // end of broadcastSaved()

    /**
     * Sends a broadcast announcing that there was an error.
     */
    private void broadcastError(String fileName, String playlistId) {
        
        Intent intent = new Intent();
        
        intent.setAction(
            BROADCAST_ACTION_ERROR);
        
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // The current status tells receivers which operation failed and why, for example
        // CANCELLED_LOADING or ERROR_EXPANDING.
        intent.putExtra(
            EXTRA_STATUS, 
            status.name());
        
        if (fileName != null) {
        
            intent.putExtra(
                EXTRA_FILENAME, 
                fileName);
            
        } // end if

        if (playlistId != null) {
        
            intent.putExtra(
                EXTRA_PLAYLIST_ID, 
                playlistId);
            
        } // end if
        
        broadcastManager.sendBroadcast(intent);
        
    } // end of broadcastError()
    
    /**
     * Gets the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Determines whether the service is currently expanding a playlist.
     * @param callingContext Calling context--used to get shared preferences.
     * @return true if the service is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper callingContext) {
        
        // These checks report the last persisted status. A value such as EXPANDING remains stored
        // until the next setStatus() call.
        return (readStatus(callingContext) == PlaylistStatus.EXPANDING);
        
    } // end of isExpanding()
    
    /**
     * Determines whether the service is currently loading or expanding a Playlist.
     *
     * @param callingContext Calling context--used to get shared preferences.
     * @return true if the service is loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper callingContext) {
        
        PlaylistStatus status = readStatus(callingContext);
        
        return (
            (status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
        
    } // end of isLoadingOrExpanding()
    
    /**
     * Determines whether the service is currently saving or expanding a playlist.
     *
     * @param callingContext Calling context--used to get shared preferences.
     * @return true if the service is saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper callingContext) {
        
        PlaylistStatus status = readStatus(callingContext);
        
        return (
            (status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING));
        
    } // end of isSavingOrExpanding()

    /**
     * Called when a service is created.
     */
    @Override
    public void onCreate() {
        
        super.onCreate();
        
        // Local broadcasts stay inside this app's process.
        broadcastManager = 
            LocalBroadcastManager.getInstance(this);
        
    } // end of onCreate()
    
    /**
     * Called when a service is destroyed.
     */
    @Override
    public void onDestroy() {
        
        // If the loader is still working and the service is not saving ...
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()) ) {
        
            // A loader is left running while a save is in progress, so a destroy does not
            // interrupt writing the file.
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
            
        } // end if
            
        // If there is an expander while it is still working ...
        if ((expander != null) && (expander.isAddingTracks() || expander.isBuilding())) {
            
            // Cancel it.
            expander.cancel();
            
        } // end if
        
        super.onDestroy();
        
    } // end of onDestroy()
    
    /**
     * The method invoked in the service's worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
        // Runs on the single worker thread; intents are handled one at a time in arrival order.
        if (intent != null) {
            
            final String action = intent.getAction();
        
            // If we're loading a playlist ...
            if (ACTION_LOAD.equals(action)) {
            
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            
                // One day, used only when the intent
                // carries no max-age extra.
                final long maxAgeMillisec =
                    intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 
                        DateUtils.DAY_IN_MILLIS);
                
                if ((fileName == null) || "".equals(fileName)) { // If the playlist file is unspecified ...
                    
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    broadcastError(
                        fileName, 
                        null);
                    
                    return;
                    
                } // end if                    
    
                Playlist result = loadPlaylist(
                    fileName, 
                    maxAgeMillisec);

                // If work was cancelled ...
                if (cancelled || 
                    ((loader != null) && (loader.isCancelled())) ||
                    ((expander != null) && (expander.isCancelled()))) {
                    
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    
                    broadcastError(
                        fileName, 
                        null);
                    
                    return;
                    
                } // end if
                
                if (result != null) {
                
                    if (result != null) {
                
                        Intent broadcastIntent = new Intent();
                    
                        broadcastIntent.setAction(
                            BROADCAST_ACTION_PLAYLIST_LOADED);
                    
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                        // currentPlaylist is set before the broadcast so receivers calling
                        // getCurrentPlaylist() see the new playlist.
                        currentPlaylist = result;
                        
                        broadcastIntent.putExtra(
                            EXTRA_FILENAME, 
                            fileName);  
                        broadcastIntent.putExtra(
                            EXTRA_PLAYLIST_ID, 
                            result.id);
                    
                        broadcastManager.sendBroadcast(broadcastIntent);

                    } // end if
                    
                } else {
                    
                    Intent broadcastIntent = new Intent();
                    
                    broadcastIntent.setAction(
                        BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    broadcastIntent.putExtra(
                        EXTRA_STATUS, 
                        status.name());
                    
                    broadcastIntent.putExtra(
                        EXTRA_FILENAME, 
                        fileName);
                    
                    broadcastManager.sendBroadcast(broadcastIntent);
                    
                } // end if
                 
            // Playlist is being expanded ...
            } else if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
            
                // A snapshot of currentPlaylist taken at the start, so a later
                // setCurrentPlaylist() does not change the source mid-expansion.
                Playlist sourcePlaylist = currentPlaylist;
                
                // If there is no source playlist ...
                if (sourcePlaylist == null) {
                    
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(
                        null, 
                        null);
                    
                    return;
                    
                } // end if
            
                String sourcePlaylistId = sourcePlaylist.id;
                    
                // Each resource ID defaults to 0. Resources.getStringArray(0) throws
                // NotFoundException, so callers must supply all four.
                final int filesResourceId = 
                    intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 
                        0);
                    
                final int titlesResourceId = 
                    intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 
                        0);

                final int descriptionsResourceId = 
                    intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 
                        0);

                final int trackTypesResourceId = 
                    intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 
                        0);
                    
                 final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                 
                 // Only save when the file name is not empty.
                 boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(fileName);
                    
                // If work was cancelled ...
                if (cancelled) {
                        
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                
                    broadcastError(
                        null, 
                        sourcePlaylist.id);    
                    
                    return;
                    
                // else if there is a source playlist ...
                } else if (sourcePlaylist != null) {
                
                    Resources resources = this.getResources();
                
                    // If the resources are available ...
                    if (resources != null) {
                        
                        // Start aggregating a new playlist.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.path);
                        
                        if (expander != null) {
                    
                            String []fileNames = resources.getStringArray(filesResourceId);
                            
                            String [] titles = resources.getStringArray(titlesResourceId);
                    
                            String [] descriptions = resources.getStringArray(descriptionsResourceId);
                        
                            String [] trackTypes = resources.getStringArray(trackTypesResourceId);
                        
                            expander.expandMode = sourcePlaylist.expandMode;
                        
                            // Shuffle and repeat modes and the owner class are copied from the
                            // source so the expanded playlist keeps them.
                            expander.shuffleMode = sourcePlaylist.shuffleMode;
                            expander.repeatMode = sourcePlaylist.repeatMode;
                            expander.ownerClassName = sourcePlaylist.ownerClassName;
                        
                            expandedPlaylist = expander.addTracks(
                                fileNames, 
                                titles, 
                                descriptions,
                                trackTypes).build();
                    
                        } // end if
                    
                    } // end if
                
                } // end if
                    
                // If work was cancelled ...
                if ((expander != null) && expander.isCancelled()) {
                
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                
                    broadcastError(
                        null, 
                        sourcePlaylistId);    
                
                    return;
                    
                } // end if
                
                // If the playlist was expanded ...
                if (expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);
                
                    // Receives the expanded playlist, called before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    // If the expanded playlist is available ...
                    if (expandedPlaylist != null) {
                        
                        Intent broadcastIntent = new Intent();
                    
                        broadcastIntent.setAction(
                            BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                        // Set before the broadcast so receivers read the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        
                        broadcastIntent.putExtra(
                            EXTRA_PLAYLIST_ID, 
                            expandedPlaylist.id);  
                    
                        broadcastManager.sendBroadcast(broadcastIntent);
                        
                    } // end if

                    if (saveAfterExpanding) {
                        
                        // The status moves from EXPANDED to SAVING, then SAVED or ERROR_SAVING,
                        // after the expanded broadcast has gone out.
                        savePlaylist(expandedPlaylist, fileName);
                        
                    } // end if
                    
                } else { // else the playlist was not expanded ...

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(
                        null, 
                        sourcePlaylistId);    
                    
                } // end if
             
            // else if a playlist is being saved ...
            } else if (ACTION_SAVE.equals(action)) {
            
                // The status is set to SAVING first, so status checks see saving even before
                // savePlaylist() validates its input.
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(
                    currentPlaylist, 
                    intent.getStringExtra(EXTRA_FILENAME));
            
            } // end if
            
            // Cancellation is handled in onStartCommand().
            if (ACTION_CANCEL.equals(action)) {
                
                
            } // end if
            
        } // end if
        
    } // end of onHandleIntent()

    /**
     * Called when asking the service to do work.
     * 
     * @param intent Intent describing the requested action.
     */    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand() runs on the main thread before the intent is queued, so a cancel
        // reaches running work without waiting behind it. The volatile fields make the flags
        // visible to the worker.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            
            // The flag is never cleared, so any later load or expansion on this instance also
            // reports cancellation.
            cancelled = true;
            
            if (loader != null) {
            
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
                
            } // end if
            
            // if there's an expander ...
            if (expander != null) {
                
                expander.cancel();
                
            } // end if
            
            stopSelf();
            
        } // end if
        
        // super queues the intent for onHandleIntent(). A cancel intent arrives there too and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
        
    } // end of onStartCommand()
    
} // end of class Audio624353_PlaylistManager
