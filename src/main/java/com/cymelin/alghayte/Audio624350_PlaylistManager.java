/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, while a cancel intent is acted on at once in onStartCommand on the main thread. Each job
 * moves its status through setStatus, which keeps it in a field and also commits it to private
 * SharedPreferences under "STATUS", so the static helpers can read it from any context. Results go
 * out as local broadcasts carrying the filename, playlist id or status name. The static
 * currentPlaylist holds the playlist that expand and save work on, and a successful load or expand
 * replaces it.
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

public class Audio624350_PlaylistManager extends IntentService {

	//
	////////////////////
	// Intent Actions and Extras

	private static final String PACKAGE = "com.cymelin.alghayte";
	/**
	 * Shared by setStatus and getStatus, so a status written by the service can be read without a
	 * service instance.
	 */
	private static final String PREFS_NAME = PACKAGE + ".Audio624350.PlaylistManager";
	private static final String PREFIX = PACKAGE + ".Audio624350.PlaylistManager.";
	/**
	 * Unlike PREFIX, this has no Audio624350 segment, so extra keys are shorter than action names:
	 * EXTRA_FILENAME is "com.cymelin.alghayte.PlaylistManager.extra.FILENAME".
	 */
	private static final String EXTRA_PREFIX = PACKAGE + ".PlaylistManager.";
	// Actions
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	// Broadcast Actions
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	// Extras
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	//
	////////////////////
	
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are used by both the main thread (onStartCommand, onDestroy) and the worker
     * thread running onHandleIntent, and volatile makes a write on one thread visible to the
     * other.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives each service instance (an IntentService stops itself once its queue
     * is empty) and is still there for a later expand or save intent.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    
	public Audio624350_PlaylistManager() {
		super("Audio624350_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the saved file however old it is, because maxAge <=
	 * 0 skips the age check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio624350_PlaylistManager.ACTION_LOAD, null, context, 
				Audio624350_PlaylistManager.class);
		intent.putExtra(Audio624350_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio624350_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			return PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		} else {
			return ps;
		}
	}

	/**
	 * Each of these helpers re-reads the committed status, so it reflects the last setStatus call
	 * even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return(ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return(ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return(getStatus(context) == PlaylistStatus.EXPANDING);	
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * An active loader is left alone while the status is SAVING, so a save in progress is not
	 * stopped. Otherwise a loader that is loading or saving gets the STOPPED cancel reason, and an
	 * expander that is still adding tracks or building is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
		}
		if (expander != null && (expander.isAddingTracks() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	 @Override 
	 protected void onHandleIntent(Intent intent) { 
		 // Runs on the worker thread in arrival order, so a load, an expand and a save queued
		 // together are handled in that sequence.
		 if (intent != null) {
			 final String action = intent.getAction();
			 if (ACTION_LOAD.equals(action)) {
				 setStatus(PlaylistStatus.LOADING);
				 final String filename = intent.getStringExtra(Audio624350_PlaylistManager.EXTRA_FILENAME);
				 // Without this extra, maxAge defaults to one day, so a file saved 25 hours
				 // earlier comes back STALE and is reported as not loaded.
				 final long maxAge = intent.getLongExtra(Audio624350_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				 if (filename == null || "".equals(filename)) {
					 setStatus(PlaylistStatus.ERROR_LOADING);
					 broadcastError(filename, null);
				 } else {
					 Playlist playlist = loadPlaylist(filename, maxAge); 
					 // These checks run after loadPlaylist returns and take precedence even when a
					 // playlist was built, so a cancelled load sends an error rather than LOADED.
					 if (cancelled || (loader != null && loader.isCancelled()) || 
							 (expander != null && expander.isCancelled())) {
						 setStatus(PlaylistStatus.CANCELLED_LOADING);
						 broadcastError(filename, null);
					 } else if (playlist != null) {
						 broadcastLoaded(filename, playlist);
					 } else {
						 // When loadPlaylist returns null without a cancel, the status it set
						 // (such as STALE, NOT_FOUND or ERROR_LOADING) goes out with NOT_LOADED.
						 broadcastNotLoaded(filename);
					 }
				 }
			 } else if (ACTION_EXPAND.equals(action)) {
				 setStatus(PlaylistStatus.EXPANDING);
				 // Expand works on whatever the last load or expand left in currentPlaylist. With
				 // none, the result is ERROR_EXPANDING.
				 final Playlist playlist = currentPlaylist;
				 String playlistId = null;
				 Playlist expandedPlaylist = null;
				 if (playlist != null) {
					 playlistId = playlist.id;
					 final int filesResId = intent.getIntExtra(Audio624350_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					 final int titlesResId = intent.getIntExtra(Audio624350_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					 final int descriptionsResId = intent.getIntExtra(Audio624350_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);		
					 final int trackTypesResId = intent.getIntExtra(Audio624350_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					 final String filename = intent.getStringExtra(Audio624350_PlaylistManager.EXTRA_FILENAME);
					 // An empty filename turns saving off. A null filename does not, and
					 // savePlaylist then reports ERROR_SAVING.
					 final boolean saveAfterExpanding = "".equals(filename) ? false : 
						 intent.getBooleanExtra(Audio624350_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					 if (cancelled) {
						 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						 broadcastError(null, playlist.id);
						 return;
					 } else if (playlist != null) {
						 Resources res = getResources(); {
							 if (res != null) {
								 // The expander is kept in the field so a cancel can reach it
								 // while addTracks or build runs. The modes and owner class name
								 // are copied over from the current playlist before tracks are
								 // added.
								 expander = new Playlist.PlaylistExpander(playlist.id, playlist.path);
								 if (expander != null) {
									 // The four arrays are passed to addTracks in the order files,
									 // titles, descriptions, track types.
									 String[] filesArray = res.getStringArray(filesResId);
									 String[] titlesArray = res.getStringArray(titlesResId); 
									 String[] descriptionsArray = res.getStringArray(descriptionsResId);
									 String[] trackTypesArray = res.getStringArray(trackTypesResId);
									 expander.expandMode = playlist.expandMode;
									 expander.shuffleMode = playlist.shuffleMode;
									 expander.repeatMode = playlist.repeatMode;
									 expander.ownerClassName = playlist.ownerClassName;
									 expandedPlaylist = expander.addTracks(filesArray, titlesArray, 
											 descriptionsArray, trackTypesArray).build();
								 }
							 }
						 }
					 }
					 // A cancelled expander takes precedence over any playlist that was built.
					 if (expander != null && expander.isCancelled()) {
						 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						 broadcastError(null, playlistId);
					 } else if (expandedPlaylist != null) {
						 setStatus(PlaylistStatus.EXPANDED);
						 // AudioService is told first. broadcastExpanded then makes the expanded
						 // playlist current before receivers hear of it.
						 AudioService.onPlaylistExpanded(expandedPlaylist);
						 broadcastExpanded(expandedPlaylist);
						 // Saving runs inline on the same worker thread, so SAVING and then SAVED
						 // or ERROR_SAVING follow EXPANDED in the stored status.
						 if (saveAfterExpanding) {
							 savePlaylist(expandedPlaylist, filename);
						 }
					 } else {
						 setStatus(PlaylistStatus.ERROR_EXPANDING);
						 broadcastError(null, playlistId);
					 }
				 } else {
					 setStatus(PlaylistStatus.ERROR_EXPANDING);
					 broadcastError(null, playlistId);
				 }
			 } else if (ACTION_SAVE.equals(action)) {
				 // savePlaylist sets SAVING again, and reports ERROR_SAVING when there is no
				 // current playlist or no filename.
				 setStatus(PlaylistStatus.SAVING);
				 final Playlist playlist = currentPlaylist;
				 final String filename = intent.getStringExtra(Audio624350_PlaylistManager.EXTRA_FILENAME);
				 savePlaylist(playlist, filename); 
			 } else if (ACTION_CANCEL.equals(action)) {
				 // Cancelling is handled in onStartCommand
			 }
		 }
	 } 
	 
	 /**
	  * Runs on the main thread as each intent arrives, so a cancel takes effect while
	  * onHandleIntent is still busy with an earlier job. super still queues the cancel intent, and
	  * onHandleIntent does nothing with it.
	  */
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		 if (intent != null) {
			 final String action = intent.getAction();
			 if (ACTION_CANCEL.equals(action)) {
				 cancelled = true;
				 if (loader != null) {
					 loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
				 }
				 if (expander != null) {
					 expander.cancel();
				 }
				 // stopSelf asks the system to stop the service, which then calls onDestroy.
				 stopSelf();
			 } 
		 }
		 return super.onStartCommand(intent, flags, startId);
	 }
	
	 static Playlist getCurrentPlaylist() { 
		 return currentPlaylist;
	 }
	 
	 static void setCurrentPlaylist(Playlist playlist) { 
		 currentPlaylist = playlist;
	 }
	 
	 /**
	  * The field and the preferences get the same value, so this instance's broadcasts and
	  * getStatus callers agree.
	  */
	 private void setStatus(PlaylistStatus status) {
		 this.status = status;
		 saveStatus("STATUS", status);
	 }
	 
	 private Playlist loadPlaylist(String filename, long maxAge) {
		 Playlist playlist = null;
		 // Stored in the field before loading starts, so onStartCommand and onDestroy can mark it
		 // stopped mid-load.
		 loader = new Playlist.PlaylistLoader();
		 PlaylistStatus finalStatus = null;
		 if (loader != null) {
			 try {
				 // now is read before loading, and age is now minus savedTimeMillis. Example: a maxAge of
				 // 86400000 with savedTimeMillis 25 hours earlier gives an age of 90000000, so the result
				 // is STALE and null. A negative age also counts as stale.
				 long now = System.currentTimeMillis();
		         loader.load(this, filename);
		         if (!loader.isCancelled()) {
			         if (!loader.hasFailed()) {
			 	         long age = now - loader.savedTimeMillis;
				         if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					         playlist = loader.buildPlaylist(Audio624350_PlaylistManager.this);
					         // FRESH is set before AudioService hears of the playlist.
					         setStatus(PlaylistStatus.FRESH);
					         AudioService.onPlaylistLoaded(playlist);
				         } else {
					         finalStatus = PlaylistStatus.STALE;
				         }
			         } else {
				         finalStatus = PlaylistStatus.ERROR_LOADING;
			         }
		         }
			 } catch (FileNotFoundException e) {
				 // This catch comes before the IOException catch, so a missing file is reported as
				 // NOT_FOUND and not as ERROR_LOADING.
				 finalStatus = PlaylistStatus.NOT_FOUND;
			 } catch (IOException e) {
				 e.printStackTrace();
				 finalStatus = PlaylistStatus.ERROR_LOADING;
			 }
			 // finalStatus stays null after a fresh load or a cancel, and the status already set
			 // is kept.
			 if (finalStatus != null) {
				 setStatus(finalStatus);
			 }
		 }
		 return(playlist);
	 }

	 private void savePlaylist(Playlist playlist, String filename) {
		 if (playlist == null || filename == null || "".equals(filename)) {
			 setStatus(PlaylistStatus.ERROR_SAVING);
			 broadcastError(filename, null);
		 } else {
			 setStatus(PlaylistStatus.SAVING);
			 // Stored in the field, so onDestroy sees this loader but leaves it running while the
			 // status is SAVING.
			 loader = new Playlist.PlaylistLoader(playlist);
			 if (loader != null) {
				 try {
					 loader.writePlaylist(Audio624350_PlaylistManager.this, filename);
					 // SAVED and the broadcast come only after writePlaylist returns without an
					 // exception.
					 setStatus(PlaylistStatus.SAVED);
					 broadcastSaved(filename);
				 } catch (IOException e) {
					 e.printStackTrace();
					 setStatus(PlaylistStatus.ERROR_SAVING);
					 broadcastError(filename, null);
				 }
			 }
		 }
	 }
	 
	 
    private void saveStatus(String key, PlaylistStatus state) {
		SharedPreferences.Editor editor = null;
    	SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (sharedPrefs != null) {
    		editor = sharedPrefs.edit();
    		if (editor != null) {
    			editor.putString(key, state.name());
				// commit writes synchronously, so the new status is stored before the job
				// continues and a getStatus call right after sees it.
				editor.commit();
    		}
    	}
    }
    
	private void broadcastLoaded(String filename, Playlist playlist) {
        // A null playlist sends nothing and leaves currentPlaylist unchanged.
        if (playlist != null) {
	        Intent intent = new Intent();
			intent.setAction(Audio624350_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sendBroadcast, so receivers that call
			// getCurrentPlaylist see the new playlist.
			setCurrentPlaylist(playlist);
			intent.putExtra(Audio624350_PlaylistManager.EXTRA_FILENAME, filename);
			intent.putExtra(Audio624350_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
        }
	}

    private void broadcastExpanded(Playlist playlist) {
    	if (playlist != null) {
	    	Intent intent = new Intent();
	    	intent.setAction(Audio624350_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As in broadcastLoaded, the playlist is made current before sending, but no filename
			// is included.
			setCurrentPlaylist(playlist);
			intent.putExtra(Audio624350_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	    	broadcastManager.sendBroadcast(intent);
    	}
    }
	
    private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio624350_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio624350_PlaylistManager.EXTRA_STATUS, status.name());
		intent.putExtra(Audio624350_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
    
    private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio624350_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio624350_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
    	
    }

    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio624350_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio624350_PlaylistManager.EXTRA_STATUS, status.name());
		// Each of these two values is added only when non-null. Expand errors pass only the
		// playlist id, and load and save errors pass only the filename.
		if (filename != null) intent.putExtra(Audio624350_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(Audio624350_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
    	
    }

	
}
