/*
 * Loads, expands and saves one playlist on the service's worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL intents. LOAD reads a saved file through a PlaylistLoader and, if it is fresh
 * enough, keeps the result in the static loadedPlaylist. EXPAND and SAVE work on that stored
 * playlist, so one of them only has something to act on after a successful load or a
 * setLoadedPlaylist call. Each status change is kept in a field and also written to shared
 * preferences, where the static query helpers read it. Results go out as local broadcasts carrying
 * the status, filename or playlist id.
 */
package com.cymelin.alghayte;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio624358_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and flag this loader
	 * while the worker thread uses it. Each load or save replaces it with a new loader.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the value persisted under SHARED_PREFS_STATUS and is copied into error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

	/**
	 * Static so it outlives a single service instance: a later EXPAND or SAVE handled by a new
	 * instance still finds the playlist. Written by broadcastLoaded, broadcastExpanded and
	 * setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;

	static final String PREFIX =
			"com.cymelin.alghayte.Audio624358.PlaylistManager.";

	//Intent extras use a shorter prefix than actions and broadcasts.
	static final String EXTRA_PREFIX =
			"com.cymelin.alghayte.PlaylistManager.";

	static final String ACTION_LOAD = PREFIX + "action.LOAD";

	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	static final String ACTION_SAVE = PREFIX + "action.SAVE";

	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED =
			PREFIX + "broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_SAVED =
			PREFIX + "broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_PLAYLIST_EXPANDED =
			PREFIX + "broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent, LOAD
	 * uses one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * This and the next three extras must each name a string-array resource, since EXPAND passes
	 * them straight to getStringArray.
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Ignored when EXTRA_FILENAME is an empty string; with a null filename saving is still tried
	 * and ends in ERROR_SAVING.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	static final String SHARED_PREFS_NAME =
			"com.cymelin.alghayte.Audio624358.PlaylistManager";

	static final String SHARED_PREFS_STATUS = "STATUS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, which fits in int arithmetic before widening to long.
	 */
	private static final long ONE_DAY_IN_MILLISECS = 1000 * 60 * 60 * 24;

	public Audio624358_PlaylistManager() {
		super("Audio624358_PlaylistManager");
	}

	@Override
	public void onCreate () {
		super.onCreate();
		//Save a reference to the broadcast manager for later reuse.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * IntentService delivers intents here one at a time in arrival order, so a LOAD queued before
	 * an EXPAND finishes first.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge =
						intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
				// A null filename leaves the FILENAME extra off the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loading because a CANCEL can arrive while load
				// runs. A cancelled load is reported as an error even if a playlist was read.
				if (cancelled || (playlistStorage != null &&
						playlistStorage.isCancelled()) ||
						(this.playlistExpander != null &&
						playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					//Broadcast load results.
					if (playlist != null) {
						//Broadcast that loading completed successfully.
						broadcastLoaded(filename, playlist);
					}
					else {
						//Broadcast that loading was not performed because the saved playlist does not exist or is too old, or an error occurred during loading.  This is not an error condition.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
						// The status lets receivers tell apart why nothing was loaded, such as
						// NOT_FOUND versus STALE.
						broadcastIntent.putExtra(
								EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(
								EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(
								broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND takes no file to read; it works on whatever LOAD or setLoadedPlaylist
				// last stored.
				final Playlist playlist = Audio624358_PlaylistManager.loadedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding =
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					}
					Playlist expandedPlaylist = null;
					// Checked before any resources are read, so a CANCEL seen earlier skips
					// expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The new expander keeps the loaded playlist's id and path, and the
							// mode and owner fields copied below carry its settings into the
							// expanded result.
							this.playlistExpander =
									new Playlist.PlaylistExpander(
											playlist.id, playlist.path);
							if (this.playlistExpander != null) {
								final String[] files =
										res.getStringArray(filesResId);
								final String[] titles =
										res.getStringArray(titlesResId);
								final String[] descriptions =
										res.getStringArray(
												descriptionsResId);
								final String[] trackTypes =
										res.getStringArray(
												trackTypesResId);
								playlistExpander.expandMode =
										playlist.expandMode;
								playlistExpander.shuffleMode =
										playlist.shuffleMode;
								playlistExpander.repeatMode =
										playlist.repeatMode;
								playlistExpander.ownerClassName =
										playlist.ownerClassName;
								expandedPlaylist =
										playlistExpander.addTracks(
												files, titles,
												descriptions, trackTypes).build();
							}
						}
					}
					// onStartCommand cancels this expander on CANCEL, so a result built during
					// cancellation is thrown away here.
					if (this.playlistExpander != null &&
							playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						//Broadcast that expansion completed successfully.
						setStatus(PlaylistStatus.EXPANDED);
						//Signal AudioService that the playlist has been expanded.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// broadcastExpanded replaces loadedPlaylist. The save below and any later
						// SAVE intent therefore use the expanded playlist.
						broadcastExpanded(playlist, expandedPlaylist);
						// The save runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No playlist has been loaded, so the error carries neither filename nor
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// With no loaded playlist, savePlaylist turns this into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = Audio624358_PlaylistManager.loadedPlaylist;
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy. The intent is still passed to super and queued, but onHandleIntent matches no
	 * branch for it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistStorage != null) {
					// The loader is cancelled by setting its cancelReason field, not through a
					// method call.
					playlistStorage.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// When the service stops, IntentService quits its worker looper. The intent
				// already being handled runs on, checking the flags set above, while intents still
				// queued behind it are dropped.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override public void onDestroy() {
		// A save in progress is left to finish, while a load or expansion still running is flagged
		// to stop.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStorage != null && (playlistStorage.isLoading() || playlistStorage.isSaving())) {
				playlistStorage.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isAddingTracks() || playlistExpander.isBuilding())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns null when the read is cancelled, fails, is stale, or the file is missing. The status
	 * says which case happened, and only a fresh load reaches AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
				// Taken before the read, so time spent reading does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				// A cancelled read returns null without changing the status, which stays LOADING;
				// a failed one returns null with ERROR_LOADING.
				if (playlistStorage.isCancelled()) {
					return playlist;
				}
				if (playlistStorage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				final long age = now - playlistStorage.savedTimeMillis;
				// Example: maxAge 86,400,000 and a file saved two days ago gives age 172,800,000,
				// which is over the limit, so STALE. A negative age means the saved time lies in
				// the future, which also counts as stale. maxAge 0 skips the check.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistStorage.buildPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the given playlist to filename, reporting SAVED with a saved broadcast, or
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistStorage lets a CANCEL or onDestroy during the write reach this loader.
		playlistStorage = new Playlist.PlaylistLoader(playlist);
		if (playlistStorage == null) {
			return;
		}
		try {
			playlistStorage.writePlaylist(this, filename);
			setStatus(PlaylistStatus.SAVED);
			//Broadcast a "save completed" signal.
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets max age to 0, so the load accepts a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio624358_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Lets any component check progress from the persisted value without a reference to the
	 * running service; UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
			// saveStatus only ever stores enum names, so valueOf gets a known constant.
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(SHARED_PREFS_STATUS, status);
	}

	/**
	 * commit writes synchronously, so a readStatus call after setStatus returns sees the new
	 * value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must check that the
	 * extras are present.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, so a receiver that calls getLoadedPlaylist gets this
			// playlist.
			Audio624358_PlaylistManager.loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The broadcast carries only the new playlist's id; receivers read the playlist itself through
	 * getLoadedPlaylist.
	 */
	private void broadcastExpanded(Playlist oldPlaylist, Playlist newPlaylist) {
		if (newPlaylist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio624358_PlaylistManager.loadedPlaylist = newPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	static Playlist getLoadedPlaylist() {
		return Audio624358_PlaylistManager.loadedPlaylist;
	}

	/**
	 * Replaces the playlist that the next EXPAND or SAVE will use.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Audio624358_PlaylistManager.loadedPlaylist = playlist;
	}
}
