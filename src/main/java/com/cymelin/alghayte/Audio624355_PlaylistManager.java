/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It records each
 * step's PlaylistStatus in a volatile field and in private shared preferences, so other components
 * can poll it through readStatus and the is... helpers. onHandleIntent dispatches on the intent's
 * action and keeps the result in the static currentPlaylist. It notifies AudioService and reports
 * outcomes through local broadcasts. A cancel intent is intercepted in onStartCommand before it is
 * queued. Expansion works on the playlist stored by an earlier load, so a load must come first;
 * otherwise expand ends in ERROR_EXPANDING.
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

public class Audio624355_PlaylistManager extends
	IntentService {

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread. Each load or save replaces the loader with a new instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Obtained in onCreate; every broadcast here goes through it, so only receivers registered in
	 * this app's process get them.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	private static final String ACTION_PREFIX =
			"com.cymelin.alghayte.Audio624355.PlaylistManager.";

	// Actions handled by this service
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// Actions broadcast by this service
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
			"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
			"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
			"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
			"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Keys of the extra data passed along with the intents
	private static final String EXTRA_STATUS = "com.cymelin.alghayte.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.cymelin.alghayte.PlaylistManager.extra.PLAYLIST_ID";

	static final String EXTRA_FILENAME = "com.cymelin.alghayte.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.cymelin.alghayte.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.cymelin.alghayte.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cymelin.alghayte.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.cymelin.alghayte.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.cymelin.alghayte.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.cymelin.alghayte.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	private static final String PREFERENCES_NAME = "com.cymelin.alghayte.Audio624355.PlaylistManager";

	//*** STATUS keys
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Mirrors the persisted status. broadcastError and the not-loaded broadcast send its name, so
	 * receivers learn why an operation ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand. The load and expand branches check it after or before their
	 * work.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Static so the playlist outlives a service instance, which IntentService stops once its queue
	 * is empty. Load and expand write it; expand and save read it.
	 */
	private static Playlist currentPlaylist;

	public Audio624355_PlaylistManager(){
		super("Audio624355_PlaylistManager");
	}


	/**
	 * Max age 0 disables the staleness test in loadPlaylist. When the extra is missing,
	 * onHandleIntent defaults to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio624355_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		//Set max age to 0 to load playlist with no regard as to when it was downloaded/saved.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}


	/**
	 * Returns a built playlist only for a fresh load. Cancellation, failure, staleness and a
	 * missing file all return null, each leaving a different status. Example: maxAge 86,400,000
	 * and a file saved 25 hours ago gives age 90,000,000, which exceeds the limit, so the status
	 * is STALE and the result is null. A negative age, where the saved time lies after now, is
	 * also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		// load the actual playlist
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before load, so time spent reading the file does not add to the measured
				// age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				// A cancelled load returns null without changing the status, which stays LOADING;
				// a failed one returns null with ERROR_LOADING.
				if(loader.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if(loader.isCancelled() || loader.hasFailed()){
					return playlist;
				}

				long ageMilliseconds = now - loader.savedTimeMillis;
				if ((maxAgeMilliseconds > 0) &&
						(ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.buildPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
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
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.
						getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
					if (sharedPreferences.contains(STATUS_KEY)) {
								String persistentStatus = sharedPreferences.getString(STATUS_KEY,
											PlaylistStatus.UNKNOWN.name());
								result = PlaylistStatus.valueOf(persistentStatus);
							}
				}

		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * These helpers read the persisted status, so they work from any component even while the
	 * service is not running, and they reflect the last status recorded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return  (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return  (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate(){
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before super queues the intent, so a cancel takes effect while
	 * onHandleIntent is still busy. stopSelf ends the service, which leads to onDestroy.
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
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the write can finish. An expander still adding
		// tracks or building is cancelled either way.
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Because saveStatus commits synchronously, readStatus sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// keeps the status in memory and in the shared preferences
		status = newStatus;
		saveStatus(STATUS_KEY, status);
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Only a completed write ends in SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			try {
				if(loader != null) {
					loader.writePlaylist(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		if(! saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.
				setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The status name is always attached. The filename and playlist id are attached only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.
				setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		// persists the status so that it can be read by readStatus(.)
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously; the callers run on the worker thread, not the main
				// thread.
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The fallback is 24 hours, 86,400,000 ms. Intents from createLoadIntent always
				// carry 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 60 * 60 * 24L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = this.loadPlaylist(filename, maxAge);

					// Cancellation outranks the result. Even a built playlist is dropped here,
					// although loadPlaylist has already passed it to AudioService.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {// loading completed normally
								Intent broadCastIntent = new Intent();
								broadCastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								setCurrentPlaylist( playlist);

								broadCastIntent.putExtra(EXTRA_FILENAME, filename);
								broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcaster.sendBroadcast(broadCastIntent);
							}
						} else {// not loaded
							Intent broadCastIntent = new Intent();
							broadCastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadCastIntent.putExtra(EXTRA_STATUS, status.name());
							broadCastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadCastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();

				if (playlist != null) {
					String currentPlaylistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. If saving is requested, savePlaylist then
					// rejects it with ERROR_SAVING after the expansion has succeeded.
					boolean saveAfterExpanding = ! "".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the expansion entirely.
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.path);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions =
										resources.getStringArray(descriptionsResId);
								String[] trackTypes =
										resources.getStringArray(trackTypesResId);

								// Copies the playback modes and owner, so the expanded playlist
								// behaves like the one it replaces.
								expander.expandMode = playlist.expandMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.ownerClassName = playlist.ownerClassName;
								expandedPlaylist =
										expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during addTracks or build wins over any playlist produced. The id
					// captured before expansion is reported.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist before the current playlist
						// is replaced below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadCastIntent = new Intent();
							broadCastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only after AudioService has been
							// handed the expanded one. The broadcast carries the new playlist's
							// id.
							setCurrentPlaylist( expandedPlaylist);
							broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadCastIntent);
						}
						// The save runs synchronously on the same worker thread, so its SAVED or
						// ERROR_SAVING status replaces EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. It fails with ERROR_SAVING when no playlist has
				// been loaded or expanded yet.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlistToSave = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// already handled in onStartCommand
			}
		}
	}
}
