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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio624356_PlaylistManager extends IntentService {
	// process a playlist load request, and then broadcast the
	// results.
	public static final String ACTION_LOAD = "com.cymelin.alghayte.Audio624356.PlaylistManager.action.LOAD";
	// parameters for load action.
	public static final String EXTRA_FILENAME = "com.cymelin.alghayte.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist. If the extra is absent,
	 * onHandleIntent uses 86400000 ms, which is 24 hours.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.cymelin.alghayte.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// process a PlaylistExpander request, and then broadcast the results
	public static final String ACTION_EXPAND = "com.cymelin.alghayte.Audio624356.PlaylistManager.action.EXPAND";
	// parameters for expand action.
	// ids of string arrays
	public static final String EXTRA_FILES_RES_ID = "com.cymelin.alghayte.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.cymelin.alghayte.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cymelin.alghayte.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cymelin.alghayte.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// whether to save the expanded playlist to EXTRA_FILENAME
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cymelin.alghayte.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// process a playlist save request, and then broadcast the results
	public static final String ACTION_SAVE = "com.cymelin.alghayte.Audio624356.PlaylistManager.action.SAVE";
	// parameters for save action: name of playlist file to save (not path)
	// uses EXTRA_FILENAME like the load action.

	// cancel in-progress loading tasks. stops execution of this service.
	public static final String ACTION_CANCEL = "com.cymelin.alghayte.Audio624356.PlaylistManager.action.CANCEL";

	// indicate whether this worker has been cancelled
	private volatile boolean cancelled;
	// parameters for cancel action
	// There are no extras for this action.

	// broadcasts to inform listeners when a load request completes
	// successfully or with an error.
	public static final String BROADCAST_NOT_LOADED = "com.cymelin.alghayte.Audio624356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.cymelin.alghayte.Audio624356.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// parameters for broadcasts: EXTRA_FILENAME and
	// EXTRA_PLAYLIST_ID and EXTRA_STATUS.
	public static final String EXTRA_PLAYLIST_ID = "com.cymelin.alghayte.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.cymelin.alghayte.PlaylistManager.extra.STATUS";

	// inform listeners that PlaylistExpander has completed its work successfully
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.cymelin.alghayte.Audio624356.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// inform listeners that the playlist has been saved
	public static final String BROADCAST_PLAYLIST_SAVED = "com.cymelin.alghayte.Audio624356.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// inform listeners of any error results.
	public static final String BROADCAST_ERROR = "com.cymelin.alghayte.Audio624356.PlaylistManager.broadcast.ERROR";

	// remember the special playlist as it changes through the load,
	// expand, and save actions.
	private static Playlist currentPlaylist;

	/**
	 * setStatus mirrors this into shared preferences, so the static isLoading, isSaving and
	 * isExpanding can read it without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	// create Intent for load request.
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 means the file is read whatever its modification time.
		Intent i = new Intent(ACTION_LOAD, null, context, Audio624356_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	public Audio624356_PlaylistManager() {
		super("Audio624356_PlaylistManager");
	}

	// return the loaded Playlist, or null if the file is stale or reading fails.
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// Sets status to STALE, FRESH, NOT_FOUND or ERROR_LOADING. If open reports cancelled,
		// status stays as the caller left it and null is returned.
		Playlist pl = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before the file is opened, so time spent opening does not add to
				// the measured age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastModified = loader.savedTimeMillis;
					long age = now - lastModified;
					// A negative age, from a modification time in the future, also counts as
					// stale. Example: with max age 86400000 and a file changed 25 hours ago, age
					// is 90000000, so it is STALE.
					if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds))) {
						// this file is stale.
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// else pl remains null
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(STATUS_KEY)) {
			String statusName = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	private static final String PREFERENCES_NAME = "com.cymelin.alghayte.Audio624356.PlaylistManager";
	public static String getActionPrefix() {
		// The prefix of this manager's action and broadcast names.
		return PREFERENCES_NAME + ".";
	}

	private static final String STATUS_KEY = "STATUS";

	static void setCurrentPlaylist(Playlist pl) {
		// currentPlaylist is static and shared by all instances. A successful load or expand also
		// replaces it.
		currentPlaylist = pl;
	}

	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist or a null or empty filename skips writing and falls through to
		// ERROR_SAVING and an error broadcast.
		if ((pl != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) return;
			try {
				loader.writePlaylist(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// The return skips the error path below. An IOException falls through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// it converts the exception to status
				// PlaylistStatus.ERROR_SAVING
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The error broadcast carries ERROR_SAVING and the filename if it is non-null, but no
		// playlist id.
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		savePreference(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(i);
	}

	private void savePreference(String key, PlaylistStatus value) {
		SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously on the worker thread, so readStatus elsewhere sees
				// the new status before any broadcast that follows.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is taken from the field, so setStatus must run before this for listeners
		// to see the cause.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// isLoading and isSaving both count EXPANDING as busy. isExpanding matches EXPANDING only.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcast helpers use this manager, so none may run before onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// don't cancel loading while saving
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
		}

		if ((expander != null) && (expander.isAddingTracks() || expander.isBuilding())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so isLoading reports busy at once.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist pl = loadPlaylist(filename, maxAge);
			// Cancellation is checked after loadPlaylist returns. A cancel during the load reports
			// CANCELLED_LOADING even if a playlist was read.
			if (cancelled
					|| ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (pl != null) {
				if (pl != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = pl;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(i);
				}
			} else {
				Intent i = new Intent();
				i.setAction(BROADCAST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
				// FRESH if the file read could not be built into a playlist.
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			}
		}

		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// playlist to expand is the current playlist
			Playlist pl = currentPlaylist;
			if (pl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = pl.id;
			// resource ids of the string arrays to expand into pl
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			// name of playlist file to save
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty check, so saving depends only on the flag.
			// savePlaylist then rejects the null and reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist resultPl = null;
			// onStartCommand sets cancelled on the main thread. Being volatile, it is seen here on
			// the worker thread.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
				return;
			} else if (pl != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(pl.id, pl.path);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// preserve original metadata
						expander.expandMode = pl.expandMode;
						expander.shuffleMode = pl.shuffleMode;
						expander.repeatMode = pl.repeatMode;
						expander.ownerClassName = pl.ownerClassName;
						resultPl = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (resultPl != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives resultPl before currentPlaylist becomes resultPl below.
				AudioService.onPlaylistExpanded(resultPl);
				if (resultPl != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = resultPl;
					i.putExtra(EXTRA_PLAYLIST_ID, resultPl.id);
					broadcastManager.sendBroadcast(i);
				}
				if (saveAfterExpanding) {
					// The save runs after the EXPANDED broadcast, so listeners see EXPANDED first,
					// then SAVED or ERROR.
					savePlaylist(resultPl, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}

		else if (ACTION_SAVE.equals(action)) {
			// SAVING is stored before validation. savePlaylist sets ERROR_SAVING if
			// currentPlaylist is null.
			setStatus(PlaylistStatus.SAVING);
			Playlist pl = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(pl, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy. Cancel therefore takes
		// effect without waiting in the queue, and the queued cancel intent later does nothing.
		if ((intent != null) && Audio624356_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf destroys the service. Its looper quits, and requests still queued are
			// dropped.
			stopSelf();
		}
		// The super call queues the intent for onHandleIntent, including the cancel intent.
		return super.onStartCommand(intent, flags, startId);
	}
}
