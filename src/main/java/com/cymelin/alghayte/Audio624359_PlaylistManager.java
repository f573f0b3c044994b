/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time. Each outcome is reported as a local broadcast, and progress is kept as a status that is
 * also written to shared preferences, so other components can read it through the static helpers.
 * onHandleIntent dispatches by action: LOAD goes through loadPlaylist, which uses the saved time
 * to decide between fresh and stale; EXPAND builds a new playlist from resource string arrays and
 * may then call savePlaylist. EXPAND and SAVE act on the static current playlist, so it must first
 * be set by a successful load, an expansion or setCurrentPlaylist. A CANCEL is caught in
 * onStartCommand, which sets flags that the worker checks and then stops the service.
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

public class Audio624359_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing in this class resets it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance; it is assigned by broadcastLoaded,
	 * broadcastExpanded and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static final String ACTION_LOAD = "com.cymelin.alghayte.Audio624359.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.cymelin.alghayte.Audio624359.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.cymelin.alghayte.Audio624359.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.cymelin.alghayte.Audio624359.PlaylistManager.action.CANCEL";

	static final String EXTRA_FILENAME = "com.cymelin.alghayte.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.cymelin.alghayte.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.cymelin.alghayte.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.cymelin.alghayte.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.cymelin.alghayte.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.cymelin.alghayte.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cymelin.alghayte.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.cymelin.alghayte.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cymelin.alghayte.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String PLAYLIST_LOADED_INTENT = "com.cymelin.alghayte.Audio624359.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_INTENT = "com.cymelin.alghayte.Audio624359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED_INTENT = "com.cymelin.alghayte.Audio624359.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED_INTENT = "com.cymelin.alghayte.Audio624359.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ERROR_INTENT = "com.cymelin.alghayte.Audio624359.PlaylistManager.broadcast.ERROR";

	static final String PlaylistManager_SHARED_PREFS_NAME = "com.cymelin.alghayte.Audio624359.PlaylistManager";
	static final String PREF_STATUS = "STATUS";
	
	public Audio624359_PlaylistManager() {
		super("Audio624359_PlaylistManager");
	}
	
	/**
	 * Matches the start of the action and broadcast constants, but not the EXTRA_ keys, which use
	 * a shorter prefix.
	 */
	public static String getIntentPrefix() {
		return "com.cymelin.alghayte.Audio624359.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is running the loader is not flagged as stopped; otherwise an active load
		// or save gets the STOPPED reason.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
			}
		}
		if (expander != null && (expander.isAddingTracks() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result. The expander check also picks up
					// an expander cancelled during an earlier EXPAND in this same instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// Playlist was not stale
						broadcastLoaded(filename, playlist);
					}
					else {
						// Reached after STALE, NOT_FOUND or ERROR_LOADING; the broadcast carries
						// whichever of these status names was set.
						broadcastNotLoaded(filename);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist was last made current; if there is none,
				// control goes to the ERROR_EXPANDING branch, whose broadcast has no ids.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist result = null;
				if (playlist != null) {
					playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Requires both the flag and a filename that is not empty. A null filename
					// passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {	// OK to expand
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so that onStartCommand and onDestroy can cancel it
							// from another thread while addTracks or build runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.path);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies the source playlist's modes and owner so that the
								// expanded playlist keeps the same behaviour.
								expander.expandMode = playlist.expandMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.ownerClassName = playlist.ownerClassName;
								result = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before result, so a cancel during expansion reports
					// CANCELLED_EXPANDING even if build() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (result != null) {
						// Expansion was not cancelled and cancel was not pending
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the new playlist before receivers hear of it
						// through the broadcast.
						AudioService.onPlaylistExpanded(result);
						broadcastExpanded(playlistId, result);
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
   		 	}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
   	 	}
	}
	
	/**
	 * Returns a built playlist only when the load succeeded and the data is within maxAgeMillis;
	 * in every other case it returns null and leaves the reason in status. A cancelled load leaves
	 * the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the load was cancelled, null is returned and the status stays LOADING; if it
				// failed, null is returned with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Loading was not cancelled and load did not fail
					long age = now - loader.savedTimeMillis;
					// Example: saved 10 hours ago with the one-day default gives age 36,000,000,
					// which is no more than 86,400,000, so FRESH. A negative age, where the saved
					// time is ahead of now, counts as STALE unless maxAgeMillis is 0 or less.
					if (maxAgeMillis <= 0 || ((age >= 0) && (age <= maxAgeMillis))) {
						result = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to map to NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Sets the status to SAVED or ERROR_SAVING and sends the matching broadcast on every path,
	 * including a null playlist or a null or empty filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced by a writer that wraps the playlist, so a cancel or
			// destroy during the write targets this object.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.writePlaylist(this, filename);
					// Saved successfully
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent message = new Intent();
			message.setAction(PLAYLIST_LOADED_INTENT);
			message.addCategory(Intent.CATEGORY_DEFAULT);
			// The loaded playlist becomes current only here, at the moment it is announced, and
			// not inside loadPlaylist.
			currentPlaylist = playlist;
			message.putExtra(EXTRA_FILENAME, filename);
			message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(message);
		}
	}
	
	private void broadcastNotLoaded(String filename) {
		final Intent message = new Intent();
		message.setAction(PLAYLIST_NOT_LOADED_INTENT);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_STATUS, status.name());
		message.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(message);
	}
	
	private void broadcastExpanded(String oldPlaylistId, Playlist playlist) {
		if (playlist != null) {
			final Intent message = new Intent();
			message.setAction(PLAYLIST_EXPANDED_INTENT);
			message.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			// The extra carries the id of the new expanded playlist.
			message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(message);
		}
	}
	
	private void broadcastSaved(String filename) {
		final Intent message = new Intent();
		message.setAction(PLAYLIST_SAVED_INTENT);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(message);
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent message = new Intent();
		message.setAction(ERROR_INTENT);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a cancellation apart from a failure; the filename
		// and id extras are added only when they are known.
		message.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			message.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(message);
	}
	
	private void writeStatusPref(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PlaylistManager_SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Every state change goes through here, so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(PREF_STATUS, status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN if the key has never been written; valueOf throws if the stored string is
	 * not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PlaylistManager_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio624359_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These checks read the persisted status, so they reflect the last setStatus even when no
	 * service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio624359_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio624359_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Cancel current loading
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
				}
				if (expander != null) {
					// Cancel current expansion
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Max age 0 disables the staleness check, so the saved playlist is returned whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio624359_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
}
