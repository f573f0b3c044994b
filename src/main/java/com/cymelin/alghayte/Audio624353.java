/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and hands playback to a bound AudioService and downloads to a bound AudioCacheService.
 * onCreate either builds the playlist at once from resource arrays or asks
 * Audio624353_PlaylistManager to load or expand it. The manager's results come back as local
 * broadcasts to PlaylistManagerReceiver, which swaps in the new list and syncs it into the
 * service. onStart binds both services and registers the receivers, and onStop undoes this.
 * Playback broadcasts drive the seek bar, time labels and title. A per-track context menu offers
 * track info, sharing, and setting the track as a system sound behind a chain of permission
 * checks.
 */
package com.cymelin.alghayte;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as both the item-click and context-menu
 * listener of PlaylistAdapter, which is why setupList passes this instance three times to the
 * adapter constructor.
 */
public class Audio624353 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	/**
	 * File name sent to the playlist manager for both LOAD and SAVE, and to createLoadIntent when
	 * a download-and-play PendingIntent is built, so every one of these paths refers to the same
	 * stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio624353_playlist.json";
	/**
	 * Per-activity cache file that the cache connection merges into the cache service's shared
	 * "audio_cache.dat" through mergeAndDelete, right after the service's current file is set.
	 */
	private static final String CACHE_FILENAME = "Audio624353_cache.dat";

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000). It is sent as the playlist load's max-age
	 * extra, while onCreate sends 0 instead when a track-info dialog was showing or loading.
	 */
	private static final long MILLISECS_PER_DAY = 86400000;

	/**
	 * Codes 1 to 3 do double duty: each is the runtime permission request code and also selects
	 * the sound type in onRequestPermissionsResult and setSoundWithPermission, so they must stay
	 * distinct from any request codes the parent class handles.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_ALARM_SOUND = 3;
	/**
	 * Result code for the system write-settings screen, checked in onActivityResult. It is kept
	 * apart from 1 to 3 so it cannot be mistaken for a permission request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls: 2 is the filled
	 * track-info dialog and 3 the spinner shown while metadata is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Inflated once in onCreateDialog and refilled in each onPrepareDialog. onSaveInstanceState
	 * reads its scroll view to keep the info dialog's scroll offset across recreation.
	 */
	private View trackInfoView;
	/**
	 * Set true in postTrackInfo and false when the info dialog is confirmed or cancelled. It is
	 * saved with the instance state, and a true value makes onCreate reload the playlist with a
	 * max age of 0.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. It is set from the context menu or onPrepareDialog
	 * and cleared when the fetch finishes, is cancelled or fails to start. It is stored as a
	 * parcelable so a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingItem;
	MetadataTask metadataTask;
	/**
	 * Live streams whose uri equals this value skip the metadata fetch and show empty info at once
	 * (see isNewBadUrl). It is saved and restored with the instance state.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the track resources have to go through the playlist manager. It decides whether
	 * onStop saves the playlist and whether onRestart reloads or expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 plays as soon as both the playlist and the service are ready. setupList
	 * and the service connection clear it after acting on it.
	 */
	private boolean autoPlayPending;

	private static final String STATUS_TEXT_KEY = "StatusText";

	// Context menu group ids
	private static final int RINGTONE_ITEM = 1;
	private static final int NOTIFICATION_SOUND_ITEM = 2;
	private static final int ALARM_SOUND_ITEM = 3;
	private static final int SHARE_ITEM = 4;
	private static final int TRACK_INFO_ITEM = 6;
	/**
	 * Groups 11 to 19 are handled in onContextItemSelected, while onCreateItemContextMenu in this
	 * class adds items only for groups 1 to 4 and 6.
	 */
	private static final int DOWNLOAD_AND_PLAY_ITEM = 11;
	private static final int DOWNLOAD_ITEM = 12;
	private static final int CANCEL_DOWNLOAD_ITEM = 13;
	private static final int PLAY_ITEM = 14;
	private static final int PLAY_CACHED_ITEM = 15;
	private static final int PAUSE_ITEM = 16;
	private static final int STOP_ITEM = 17;
	private static final int RESTART_ITEM = 18;
	private static final int DELETE_DOWNLOAD_ITEM = 19;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. The info dialog's
	 * scroll offset uses the literal key "TrackInfoScrollY" instead of a constant.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String LAST_BAD_URL_KEY = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String START_PROGRESS_ON_ACTION_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	/**
	 * -1 means not yet resolved. onCreate resolves it once, and it feeds the fallback share text
	 * built from the app name.
	 */
	int appNameResId = -1;
	/**
	 * Static, so every instance of this activity shares one helper for the parent-reachability
	 * check.
	 */
	private static AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();
	private static boolean enabled = true;
	/**
	 * Together with pendingTrackIndex, this holds a sound-setting request across the asynchronous
	 * permission dialogs and the settings screen. -1 in either means nothing is pending, and every
	 * exit path of the flow resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Passed to applyToolbarTheme to mean no explicit text color, so colors are derived from the
	 * toolbar theme. onToolbarSwatchReady also treats a swatch of -1 as no color.
	 */
	private static final int NO_COLOR = -1;
	/**
	 * One Toast is reused so a quick series of shuffle or repeat messages replaces the shown text
	 * instead of queueing new toasts.
	 */
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;
	/**
	 * serviceBound turns true only in onServiceConnected. bindRequested is set before bindService
	 * so a second onStart before the connection arrives does not bind again. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Feature switches checked both when context menu entries are added and again when an entry is
	 * chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean timeVisible = false;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh progress that arrived before the options menu existed.
	 * onCreateOptionsMenu replays it once refreshMenuItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
	 * saved with the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Created with the activity, so its posts run on the main thread. Dialog changes started from
	 * fetch callbacks go through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, with -1 for none. setupList
	 * or onServiceConnected consumes it and resets it to -1, whichever first finds both the
	 * playlist and the service available.
	 */
	private int autoPlayTrack = -1;
	private int rotation = -1;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Compared with getCurrentIndex results to mean that no track is selected.
	 */
	private static final int UNKNOWN_TRACK = -1;
	private AudioCacheApi cacheHandle;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Started by the cache connection and cancelled in onStop, whose cancel is checked on every
	 * loop step in doInBackground.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. Several places
	 * compare it with the no_track string to decide whether the title may be replaced or cleared.
	 */
	private String statusText;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private AudioServiceReceiver stateReceiver;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched before onStart so the receivers registered there and removed in onStop always go
		// through the same local manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio624353_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID, so the inflated layout keeps its own root id.
			controlsStub.setInflatedId(View.NO_ID);
			View v = controlsStub.inflate();
			if (v == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Set listeners
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// The play and pause buttons are cached in fields because updatePlayPauseButtons swaps
		// their visibility often. Each lookup is null-checked so a layout without a given button
		// still works.
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null)
			btn.setOnClickListener(this);
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null)
			btn.setOnClickListener(this);

		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null)
			btn.setOnClickListener(this);
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null)
			btn.setOnClickListener(this);

		// Not null-checked, unlike the buttons, so the layout has to contain R.id.recycler.
		// setHasFixedSize tells the RecyclerView that item changes do not resize the list view
		// itself.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app name resource id is resolved once, only while it is still -1.
		if (appNameResId == -1) {
			appNameResId = AppNameUtils.getAppNameResId(this);
		}

		// Becomes true when saved state held a pendingItem, meaning a track-info fetch was running
		// when the activity went away.
		boolean hasStartedLoading = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadUrl = savedInstanceState.getString(LAST_BAD_URL_KEY);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			hasStartedLoading = pendingItem != null;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState
					.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState
					.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState
					.getString(TRACK_INFO_DESCRIPTION_KEY);
			// Defaults to 0. The value is applied later in onPrepareDialog through a posted
			// scrollTo.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

			// Shows the last title at once, before the service connects and updateControls
			// replaces it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState
					.getBoolean(START_PROGRESS_ON_ACTION_KEY);
			needRefreshAction = savedInstanceState
					.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState
					.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);

		}

		// The "fromNotification" extra is read but its value is not stored.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent
					.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared before the playlist is chosen so setupList, which may run below, does not act on
		// a stale value.
		autoPlayPending = false;
		// If the manager is already loading or expanding, for example after a rotation during a
		// load, this activity waits for its broadcasts. Otherwise it decides here whether to build
		// the list now or ask the manager.
		if (!Audio624353_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio624353_track_types,
					R.array.Audio624353_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				// Example: an expandable playlist with no dialog open loads with a max age of one
				// day. With the info dialog showing, or a fetch under way, it loads with 0.
				if (showingTrackInfo || hasStartedLoading)
					maxAge = 0;
				else
					maxAge = MILLISECS_PER_DAY;
				startPlaylistLoad(maxAge);

			} else {
				// A non-expandable playlist is built at once from the four resource arrays with
				// the saved shuffle and repeat modes, so the list can be shown without waiting for
				// a broadcast.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.path = "Audio624353/playlist_1072162_841869_624353";
				expander = expander.fromResources(this,
						R.array.Audio624353_track_files,
						R.array.Audio624353_track_titles,
						R.array.Audio624353_track_descriptions,
						R.array.Audio624353_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();

				setupList();
			}
		} else {
			// Expandability is computed only on a fresh start, because a restored state already
			// carries both playlistExpandable and needRefreshAction.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio624353_track_types,
						R.array.Audio624353_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the refresh progress while an expansion started earlier is still running. If
			// the menu is not built yet, showRefreshMenu only records the request.
			if (Audio624353_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout linkContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, linkContainer);

		// The current display rotation is stored in a field.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Paints the controls with theme-derived colors before any toolbar swatch is known.
		// onToolbarSwatchReady repaints them later.
		applyToolbarTheme(NO_COLOR);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static helper, passing "material" as its second argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return helper.checkParentReachable(this, "material");
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio624353_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Only MEDIA_MOUNTED counts, so read-only or missing external storage makes setRingtone stop
	 * with a toast.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE hides
	 * the ringtone entry and blocks the ringtone type.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = ((TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE));
		return tm == null
				|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so it returns true. From API 23 it
	 * asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| Settings.System.canWrite(this);
	}

	/**
	 * Named preferences holding REPEAT_MODE and PLAYLIST_MODE. They are separate from the
	 * getPreferences file that stores listIndex, playerState and currentTrack.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.cymelin.alghayte.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Attaches the playlist to the adapter, creating the adapter on the first call, then restores
	 * the scroll position and starts any pending autoplay. Autoplay waits if the service is not
	 * bound yet, and onServiceConnected picks it up later.
	 */
	private void setupList() {
		if (recyclerView == null)
			return;

		// The adapter is created once and afterwards only given the new playlist, so the
		// RecyclerView keeps the same adapter across reloads.
		if (recyclerView.getAdapter() == null) {
			recyclerView
					.setAdapter(
							new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio624353));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean isServicePlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				boolean isStopped = audioService.isStopped();
				// Plays only when the service is stopped, or paused on a different playlist.
				// Example: with autoPlayTrack 3 and the service paused on this same list, nothing
				// is started and the paused track stays, but autoPlayTrack is still cleared to -1.
				if (isStopped || (audioService.isPaused() && !isServicePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isServicePlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				boolean isStopped = audioService.isStopped();
				if (isStopped || (audioService.isPaused() && !isServicePlaylist)) {
					playTrack(0);
				}
			} else {
				// Nothing is pending, so the method returns without touching autoPlayPending.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Falls back to position 0 when nothing was saved. Uses the activity-private preferences that
	 * saveScrollPosition writes.
	 */
	private void restoreScrollPosition() {
		SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
		if (activityPrefs != null) {
			int listIndex = activityPrefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row together with the playlist's player state and current
	 * index. onPause and the refresh menu action call it.
	 */
	private void saveScrollPosition() {
		LinearLayoutManager lm = this.layoutManager;

		if (lm != null) {
			int listIndexToSave = lm.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back when no row is fully visible, for example on an empty list,
			// and is stored as 0 so restoreScrollPosition always gets a valid start.
			if (listIndexToSave == RecyclerView.NO_POSITION) {
				listIndexToSave = 0;
			}

			SharedPreferences activityPrefs = getPreferences(
					Context.MODE_PRIVATE);
			if (activityPrefs != null) {
				SharedPreferences.Editor editor = activityPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndexToSave);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// goes on pausing.
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The intent carries only the file name. The playlist itself is handed over through the
	 * manager's static setCurrentPlaylist, which must be set before startService so the service
	 * finds it.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.cymelin.alghayte.Audio624353.PlaylistManager.action.SAVE", null, this,
				Audio624353_PlaylistManager.class);
		intent.putExtra(
				"com.cymelin.alghayte.PlaylistManager.extra.FILENAME",
				Audio624353.PLAYLIST_FILENAME);
		Audio624353_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The share item is pinned as an action, or removed when shareMenuEnabled is false. The
	 * refresh item is kept in refreshMenuItem only when needRefreshAction is set, so
	 * showRefreshMenu and hideRefreshMenu can work on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// A progress request that came before this menu existed, such as from onCreate during an
		// expansion, is shown now that the item is available.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean creating = false;
		return super.onCreateOptionsMenu(inflater, menu, creating);
	}

	/**
	 * Expands the refresh item's action view to show progress. When the menu is not built yet, it
	 * records the request in progressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Collapses the progress view if the item exists and clears any recorded request in either
	 * case, so a later menu build does not show stale progress.
	 */
	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Runs before each display of the options menu and checks the submenu entries that match the
	 * saved modes. Example: repeat ALL_TRACKS checks repeat_mode_all, while OFF or any other value
	 * falls back to repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				int menuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeItem = subMenu.findItem(menuId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatModeItem = subMenu.findItem(menuId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The refresh item saves the scroll position and asks the manager to expand the playlist
	 * again. Repeat items need a playlist, or they fall through to the parent class. Shuffle items
	 * change the mode but leave handled false, so the parent's handler also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();

				handled = true;

				buildEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.share:
				// The share text is built in order of preference: the service's now-playing text
				// plus a shareable link, then the playlist's current item, then a "listening to"
				// line built from the app name.
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(
							getString(R.string.no_track))) {
						nowPlayingText = getString(
								R.string.listening_to, title);
					}
					// Example: now-playing "Song" and a shareable item uri give the listening_to
					// text for "Song", then a space, then the uri. A non-shareable item
					// contributes only the title part.
					AudioItem curItem = audioService.getCurrentItem();
					if (curItem != null && curItem.isShareableLink()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += curItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != UNKNOWN_TRACK) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				// Covers the case where neither the service nor the playlist produced any text.
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to,
							AppNameUtils.getAppName(this, appNameResId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			// Only shows a toast saying there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Saves before the activity may be stopped or killed, so restoreScrollPosition in a later
	 * setupList finds the last row.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingConfig = false;
	}

	/**
	 * Releases everything onStart acquired, and saves an expandable playlist unless the manager is
	 * already saving or expanding.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio624353_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelling stops the cache sync loop at its next isCancelled check, and onPostExecute
		// then skips the adapter refresh.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both connections are unbound together because onStart binds them as a pair. All three
		// flags are cleared so the next onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			unbindService(cacheConnection);
			cacheBound = false;
			serviceBound = false;
			bindRequested = false;
		}

		// Each receiver is nulled after it is unregistered because onStart registers a new one
		// only when its field is null.
		if (stateReceiver != null) {
			broadcastManager.unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so setTrackTitle and updateControls look them up again.
		// Until then, POSITION_CHANGED broadcasts do not move the seek bar.
		trackTitleView = null;
		seekBar = null;

		// Collapses any refresh progress, since the expansion broadcast may arrive while this
		// activity is not registered.
		hideRefreshMenu();
	}

	@Override
	public void onDestroy() {
		// Cancelling the metadata task and dropping pendingItem keeps a late fetch result from
		// posting dialogs to a destroyed activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

		audioService = null;

		// Stops the pause blinker so it does not go on toggling the time view after destroy.
		timeBlinker.stop();
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Finishes a storage-permission request started by setSoundWithPermission. A grant counts only
	 * when the first result is PERMISSION_GRANTED, so an empty result, as when the request is
	 * interrupted, is a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		boolean granted;
		switch (requestCode) {
			case REQUEST_CODE_RINGTONE: {
				granted = grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_NOTIFICATION_SOUND: {
				granted = grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_ALARM_SOUND: {
				granted = grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending fields are reset for every request code, including codes passed on to the
		// parent class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Handles the return from the system write-settings screen. If the grant now holds, the saved
	 * code and index go on to the storage-permission step. Otherwise the pending request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				// Both fields have to be set. A reset value of -1 means the request was already
				// abandoned.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both the request code and the track index are stored. The permission callback and the
	 * rationale dialog run later and read them from the fields, and they are reset to -1 once the
	 * request ends.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Write settings is already granted here. This step still needs external storage write
		// access before setRingtone can run.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// If the system recommends an explanation, a confirm dialog is shown first and only
			// its OK button starts the real request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// Reads pendingRequestCode from the field because the
										// listener runs later, after this method has returned.
										ActivityCompat.requestPermissions(Audio624353.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// The request code makes onRequestPermissionsResult choose the matching sound
				// type.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission is already held, so the sound is set at once and the pending state is
			// cleared right after.
			switch (requestCode) {
				case REQUEST_CODE_RINGTONE: {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_CODE_NOTIFICATION_SOUND: {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_CODE_ALARM_SOUND: {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * OK and Cancel share one listener that tells them apart by the which argument. The cancel
	 * listener covers back or outside dismissal, so every way out reaches a handler.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Stores the pending request, then offers to open the system screen where the user grants
	 * write-settings access to this package. The result comes back to onActivityResult under code
	 * 50.
	 */
	private void requestWriteSettingsPermission(int requestCode,
												int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Only the OK button leaves the pending fields in place. Cancel, any other button and
		// dismissal all reset them to -1.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(
										Uri.parse("package:com.cymelin.alghayte"));
								startActivityForResult(intent,
										REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Each context item uses its group id as the action and its item id as the track position, as
	 * set in onCreateItemContextMenu. Every handled group returns true even when its guards do
	 * nothing, and unknown groups go to the parent class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuItemIndex = item.getItemId();
		// An item id of -1 cannot be a track position, so the item is passed to the parent class.
		if (menuItemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();

		boolean handled = false;
		Intent intent;
		switch (groupId) {
			// The ringtone, notification and alarm entries share one flow: write-settings access
			// first, if missing, then external storage permission, then setRingtone with the
			// chosen type.
			case RINGTONE_ITEM:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_CODE_RINGTONE, menuItemIndex);
					} else {
						requestWriteSettingsPermission(
								REQUEST_CODE_RINGTONE, menuItemIndex);
					}
				}
				break;
			case NOTIFICATION_SOUND_ITEM:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_CODE_NOTIFICATION_SOUND, menuItemIndex);
					} else {
						requestWriteSettingsPermission(
								REQUEST_CODE_NOTIFICATION_SOUND, menuItemIndex);
					}
				}
				break;
			case ALARM_SOUND_ITEM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_CODE_ALARM_SOUND, menuItemIndex);
					} else {
						requestWriteSettingsPermission(
								REQUEST_CODE_ALARM_SOUND, menuItemIndex);
					}
				}
				break;
			// Sharing a listed track builds its text with buildNowPlayingText and falls back to
			// the app-name line when that text is empty. A missing item or missing playlist shows
			// an error toast instead.
			case SHARE_ITEM: {
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(menuItemIndex);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to,
										AppNameUtils.getAppName(this, appNameResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			// Stores the item and shows the spinner dialog. onPrepareDialog then starts the actual
			// fetch, so a recreated activity restarts it from the saved pendingItem.
			case TRACK_INFO_ITEM: {
				if (playlist != null) {
					AudioItem audioItem =
							playlist.getItem(menuItemIndex);
					if (audioItem != null) {
						pendingItem = audioItem;

						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			// Live streams and items that are not downloadable are skipped. Otherwise the track is
			// queued for download with a PendingIntent that starts playback of this index once the
			// file is ready.
			case DOWNLOAD_AND_PLAY_ITEM: {
				if (playlist != null) {
					AudioItem audioItem =
							playlist.getItem(menuItemIndex);
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator.nextRequestCode().
						// PendingIntents that differ only in extras would otherwise be treated as
						// the same one and reuse the first one's extras.
						int requestCode = IdGenerator.nextRequestCode();
						// The play intent carries the track index, player type 0, the playlist id,
						// the manager's action prefix, an optional title and a PendingIntent for
						// the manager's load intent of PLAYLIST_FILENAME.
						String title = audioItem.title;
						Intent playIntent = new Intent("com.cymelin.alghayte.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.cymelin.alghayte.extra.TRACK_INDEX", menuItemIndex);
						playIntent.putExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.cymelin.alghayte.extra.PLAYLIST_ID",
									playlist.id);
						}
						playIntent.putExtra("com.cymelin.alghayte.extra.PLAYLIST_MANAGER_PREFIX",
								Audio624353_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.cymelin.alghayte.extra.TITLE", title);
						}
						Intent loadIntent = Audio624353_PlaylistManager.createLoadIntent(this,
								PLAYLIST_FILENAME);
						playIntent.putExtra("com.cymelin.alghayte.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextRequestCode(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent,
								0);
						// A bound cache service is called directly. Otherwise a DOWNLOAD intent
						// with AUTOPLAY true and the play PendingIntent starts the service.
						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							} else {
								Intent cacheIntent = new Intent(
										"com.cymelin.alghayte.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra(
										"com.cymelin.alghayte.extra.FROM_URI",
										audioItem.uri);
								cacheIntent.putExtra(
										"com.cymelin.alghayte.extra.AUTOPLAY",
										true);
								cacheIntent.putExtra(
										"com.cymelin.alghayte.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(cacheIntent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Same download path without autoplay. downloadFile is used when the cache service is
			// bound, and a DOWNLOAD intent with AUTOPLAY false when it is not.
			case DOWNLOAD_ITEM: {
				if (playlist != null) {
					AudioItem audioItem =
							playlist.getItem(menuItemIndex);
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream()) {

						if (audioCacheService == null) {
							Intent cacheIntent = new Intent(
									"com.cymelin.alghayte.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.cymelin.alghayte.extra.FROM_URI",
									audioItem.uri);
							cacheIntent.putExtra(
									"com.cymelin.alghayte.extra.AUTOPLAY",
									false);
							startService(cacheIntent);
						} else {
							audioCacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			}
			// Cancelling needs a bound cache service. Without one the choice has no effect.
			case CANCEL_DOWNLOAD_ITEM: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem =
							playlist.getItem(menuItemIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Deletes the cached file either through the bound service or through a DELETE intent
			// when the service is not bound.
			case DELETE_DOWNLOAD_ITEM: {
				if (playlist != null) {
					AudioItem audioItem =
							playlist.getItem(menuItemIndex);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent(
									"com.cymelin.alghayte.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"com.cymelin.alghayte.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			}
			case PLAY_ITEM:
			case PLAY_CACHED_ITEM: {
				playTrack(menuItemIndex);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause, stop and restart act only on the track the service is currently playing from
			// this same playlist. A clicked row that is not the current one is ignored.
			case PAUSE_ITEM:
				if (audioService != null && playlist != null) {
					boolean isPlayingPlaylistLocal = playlist
							.isSamePlaylist(audioService.getPlaylist());
					// resumePosition and the resume flag are cleared so the paused track is not
					// later resumed from a stored position.
					if (isPlayingPlaylistLocal &&
							playlist.isCurrentIndex(menuItemIndex)) {

						audioService.resumePosition = 0;
						audioService.setShouldResume(false);
						intent = new Intent(
								audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case STOP_ITEM:
				if (audioService != null && playlist != null) {
					boolean isPlayingPlaylistLocal = playlist
							.isSamePlaylist(audioService.getPlaylist());
					if (isPlayingPlaylistLocal &&
							playlist.isCurrentIndex(menuItemIndex)) {

						audioService.resumePosition = 0;
						audioService.setShouldResume(false);
						intent = new Intent(
								audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// For the current track it seeks to 0 and clears the cached progress. For any other
			// track it only clears the cached progress, which needs the cache service. The list is
			// refreshed only when one of these ran.
			case RESTART_ITEM:
				if (audioService != null && playlist != null) {
					boolean isPlayingPlaylistLocal = playlist
							.isSamePlaylist(audioService.getPlaylist());
					if (isPlayingPlaylistLocal &&
							playlist.isCurrentIndex(menuItemIndex)) {

						audioService.resumePosition = 0;
						audioService.setShouldResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(menuItemIndex),
									0);
						}
						handled = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(menuItemIndex),
								0);
						handled = true;
					}

					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * The position passed in becomes the item id of every entry, which onContextItemSelected reads
	 * back as the track index. An invalid position or missing playlist leaves the menu empty.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null &&
				playlist.isValidIndex(position)) {
			AudioItem item =
					playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_ITEM, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is added only when the device reports telephony. The
			// notification, alarm and share entries depend only on their flags.
			final boolean noTelephony = !hasTelephony();
			if (ringtoneEnabled && !noTelephony) {
				menu.add(RINGTONE_ITEM, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(NOTIFICATION_SOUND_ITEM, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ALARM_SOUND_ITEM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE_ITEM, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Writes every field that onCreate restores. The info dialog's scroll offset is captured only
	 * while the dialog is showing and its scroll view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		}
		outState.putString(LAST_BAD_URL_KEY, lastBadUrl);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(
					R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_ON_ACTION_KEY, progressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a configuration change is retaining state. onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * An example of the result: title "Intro" with artist "Band" and no album or year gives "Intro
	 * (Band)". A web link adds a space and the uri. An empty title uses the uri alone. The result
	 * is wrapped in the listening_to string, and is empty when nothing was found.
	 */
	private String buildNowPlayingText(AudioItem item) {

		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: album "A", artist "B" and year "1999" give "T (A, B, 1999)". Artist and
				// year give "T (B, 1999)". A year alone gives "T (1999)". With none of them the
				// title stays bare.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}
				if (item.isShareableLink()) {
					if (title.length() > 0) {
						title += " ";
					}
					nowPlayingText = title + item.uri;
				} else {
					nowPlayingText = title;
				}
			} else {
				// With no title the uri alone is used, and nothing is appended even for shareable
				// links.
				if (item.uri != null && item.uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog. The track-info view
	 * is inflated here, and onPrepareDialog refills it before every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater =
						LayoutInflater.from(
								this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info,
						null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			// The spinner's cancel cancels the running fetch and removes the dialog, so the next
			// show builds a fresh one. With no task running, the cancel only dismisses it.
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (metadataTask != null) {
									metadataTask.cancel(true);
									metadataTask = null;
									pendingItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs before each showing of a managed dialog. For track info it fills the view from the
	 * trackInfo fields. For the spinner it starts the metadata fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each section has a heading, a divider line and a text view, and all three are
				// hidden when their text is null or empty. fillTrackInfo sets artist, album and
				// year to "", so those sections stay hidden for info it produced.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView =
							(TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle
								: getString(R.string.track_has_no_title);
						titleView.setText(titleText);
					}

					View artistHeading =
							trackInfoView.findViewById(R.id.artist_heading);
					View artistLine =
							trackInfoView.findViewById(R.id.artist_line);
					TextView artistView =
							(TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null &&
							trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeading =
							trackInfoView.findViewById(R.id.album_heading);
					View albumLine =
							trackInfoView.findViewById(R.id.album_line);
					TextView albumView =
							(TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeading =
							trackInfoView.findViewById(R.id.year_heading);
					View yearLine =
							trackInfoView.findViewById(R.id.year_line);
					TextView yearView =
							(TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading =
							trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine =
							trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView =
							(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null &&
							trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading =
							trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine =
							trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView =
							(TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null &&
							trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							// The restore is posted so it runs after the description text is laid
							// out. Otherwise the scroll view could not yet reach the saved offset.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
									R.id.scrollview);

							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingItem;
				// With no pending item, for example when the fetch was cancelled, the spinner is
				// removed through a post, because removing it during its own prepare step would
				// run before the show.
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Audio624353.this.removeDialog(
										DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
					return;
				}

				// Live streams fetch stream metadata unless the uri matches lastBadUrl. In that
				// case empty info is posted at once and no request is made.
				if (item.type.isLiveStream()) {
					if (isNewBadUrl(item.uri)) {
						pendingItem = item;

						MetadataFetchTask.LoadListener listener = new Audio624353LoadListener(this, item);

						MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						metadataTask = fetchTask;
						fetchTask.execute(new String[]{item.uri});
					} else {
						postTrackInfo(item, LoadResult.empty());
					}
				} else {
					// Non-live tracks read tag metadata, either from an app asset file or from the
					// remote uri.
					pendingItem = item;

					TrackInfoListener listener = new Audio624353TrackInfoListener(this, item);

					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						metadataTask = assetTask;
						try {
							String assetFile = item.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							// A non-empty folder is prefixed to the asset name, for example
							// folder "audio" and file "a.mp3" give "audio/a.mp3". A null or empty
							// folder uses the file name alone.
							String assetPath = assetFolder != null &&
									!"".equals(assetFolder) ? assetFolder + "/" + assetFile : assetFile;
							// openFd throws IOException for a missing asset, and also for a
							// compressed one, which it cannot return as a file descriptor.
							AssetFileDescriptor afd = getAssets().openFd(assetPath);

							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							// On failure the task and item are cleared and empty info is posted,
							// so the spinner still gives way to the info dialog showing the
							// playlist's title and description.
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										postTrackInfo(item, LoadResult.empty());
									}
								});
							}
						}
					} else {
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
						metadataTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}

				}
				break;
		}
	}

	/**
	 * A null uri returns false, so a live stream without a uri skips the fetch and shows empty
	 * info.
	 */
	private boolean isNewBadUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Clears the task fields at once, then does the UI work on the main thread: it removes the
	 * spinner, fills the fields, resets the scroll to the top and shows the info dialog.
	 */
	void postTrackInfo(final AudioItem trackItem,
							   final LoadResult loadResult) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(trackItem, loadResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadUrl(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields from the item and the fetch result. LoadResult.empty() is compared
	 * by identity, so only that shared instance, or null, counts as no result.
	 */
	private void fillTrackInfo(AudioItem trackItem, LoadResult result) {
		String shoutcastStatus;
		if (result != null && result != LoadResult.empty()) {
			String newline = System.getProperty("line.separator");
			// When the stream reports a song, the title becomes the item title, a blank line, then
			// the song title.
			trackInfoTitle = result.getSongTitle().length() > 0 ?
					trackItem.title + newline + newline + result.getSongTitle() :
					trackItem.title;
			// The status block has five lines: online or offline, where a streamStatus of 0 means
			// offline, then current and unique listeners, peak listeners, max listeners and
			// bitrate.
			shoutcastStatus = getString(result.streamStatus != 0 ? R.string.metadata_status_online :
					R.string.metadata_status_offline) + newline + getString(
					R.string.metadata_current_listeners,
					result.currentListeners, result.uniqueListeners) + newline + getString(
					R.string.metadata_peak_listeners, result.peakListeners) +
					newline + getString(
					R.string.metadata_max_listeners, result.maxListeners) + newline +
					getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			// Without a result the status section is emptied, which hides it in onPrepareDialog.
			trackInfoTitle = trackItem.title;
			shoutcastStatus = "";
		}
		trackInfoShoutcast = shoutcastStatus;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A real swatch color paints the controls bar background. The text color is passed on either
	 * way, and -1 falls back to theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != NO_COLOR) {
			toolbarColor = swatchColor;
			LinearLayout musicControls =
					(LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(swatchTextColor);
	}

	/**
	 * The primary color is the given text color, or the contrast color of the toolbar theme when
	 * NO_COLOR is passed. The secondary color blends the theme base color with the primary one
	 * when a toolbar theme exists, otherwise it equals the primary. The primary tints the
	 * transport buttons and time labels, the secondary the shuffle and repeat indicators.
	 */
	private void applyToolbarTheme(int textColor) {
		if (textColor == NO_COLOR) {
			int themeRes = ThemeUtils.getAttributeResourceId(
					this,
					R.attr.toolbar_theme);
			if (themeRes != 0) {
				int themeBaseColor = ThemeUtils.getThemeColor(
						this, themeRes);
				primaryColor = ThemeUtils.getContrastColor(themeBaseColor);
			}
		} else {
			primaryColor = textColor;
		}
		secondaryColor = primaryColor;
		int themeRes = ThemeUtils.getAttributeResourceId(
				this,
				R.attr.toolbar_theme);
		if (themeRes != 0) {
			int themeBaseColor = ThemeUtils.getThemeColor(
					this, themeRes);
			secondaryColor = ThemeUtils.blend(themeBaseColor, primaryColor);
		}

		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				// Shuffle on keeps the current icon and tints it with the primary color. Every
				// other mode resets the shuffle icon with the secondary tint.
				case SHUFFLE:
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the activity's playlist, shuffling it when turned on, and on the service's
	 * playlist, then repaints the indicator, saves the mode and optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist listToUpdate = null;
		if (audioService != null) {
			listToUpdate = audioService.getPlaylist();
		}
		if (listToUpdate != null) {
			listToUpdate.shuffleMode = mode;
			// The service's list is shuffled only when its order differs from the activity's. When
			// both fields point at one object, which was just shuffled above, it is not shuffled
			// twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !listToUpdate.hasSameOrder(playlist))) {
				listToUpdate.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Persisted under PLAYLIST_MODE, which getShuffleMode reads back first on later calls.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created once with empty text and reused, so a new message replaces the
			// old one.
			if (toast == null) {
				toast = Toast.makeText(Audio624353.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// OFF and unknown modes keep the secondary tint. ONE_TRACK switches to the repeat-one
			// icon and ALL_TRACKS to the repeat icon, both tinted with the primary color by the
			// final setColorFilter.
			int color = secondaryColor;
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttributeColor(this,
							R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					break;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the playlist, repaints the indicator and saves it under
	 * REPEAT_MODE so getRepeatMode returns it later.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		Intent intent;

		int id = v.getId();
		// Play hands this playlist to the service and starts the current index, or 0 when there is
		// no playlist. Pause and stop send their actions only when the service is connected.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.cymelin.alghayte.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);
				startService(intent);

				buildEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go through the service only while it plays this playlist.
			// Otherwise only the local current index moves and the list is redrawn.
			if (isPlayingPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves repeat one step around the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF,
			// with a toast for the new mode.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant. The method returns null only when the preferences themselves are null, and
			// loadSavedShuffleMode works the same way.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name())
			);
		}
		return mode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name())
			);
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		// The saved preference takes precedence. The playlist, the service and the SEQUENTIAL
		// default are used only when preferences are unavailable. getRepeatMode follows the same
		// order with OFF as its default.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service instance is taken from the binder's serviceReference.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateControls();

			// When the service is paused on this playlist, the time display starts blinking at
			// once, just as a Paused broadcast would start it.
			if (audioService != null && isPlayingPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					if (timeBlinker != null) {
						timeBlinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist =
						audioService.getPlaylist();
				boolean serviceHasPlaylist = !(servicePlaylist == null
						|| servicePlaylist.size() == 0);
				// A service with no playlist, or an empty one, gets this activity's list. A
				// service already holding the same playlist keeps it, and the activity adopts that
				// instance so both share one current index and order.
				if (!serviceHasPlaylist) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setShouldResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.resumePosition = 0;
					audioService.setShouldResume(false);

					PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Pending autoplay runs here, because setupList skips it while the service is
				// unbound. autoPlayTrack takes precedence over autoPlayPending, and each is
				// cleared once used.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators are repainted here because the service may now supply the mode when
			// preferences are unavailable.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared. audioService keeps its old reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is read from the binder's serviceReference and used without a null
			// check.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The current cache file is set before mergeAndDelete, which folds this activity's own
			// cache file into it.
			audioCacheService.setCurrentFile(
					"audio_cache.dat");

			audioCacheService.mergeAndDelete(
					Audio624353.CACHE_FILENAME);

			// The sync task gets its activity before execute, because doInBackground reads the
			// playlist and both services through that field.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio624353.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * Set and cleared by the cache connection and reset in onStop.
	 */
	private boolean cacheBound;

	/**
	 * Finds the current-time view on first use, so an onStop in between is harmless.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Moves the playlist to the index and, when the adapter has an item there and the service is
	 * connected, sends a PLAY intent for that index. Without an adapter item or a service it only
	 * updates the index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (trackItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setShouldResume(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.cymelin.alghayte.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes setTrackTitle look it up again.
				trackTitleView = null;
				// If the connection is not up, the activity binds with the same PLAY intent and
				// marks bindRequested so onStart does not bind again. Otherwise the controls are
				// refreshed at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	/**
	 * The file name is resolved inside the cache service's cache directory. An empty name or an
	 * unbound service returns false.
	 */
	private boolean isCachedFile(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCacheDirectory(), path).exists();
	}

	private String getSoundTypeName(int soundType) {
		int nameResId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			// Only the three RingtoneManager types are valid. Any other type throws
			// IllegalArgumentException.
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(nameResId);
	}

	/**
	 * Runs its checks in order: storage mounted, playlist present, valid index, not a live stream,
	 * and telephony for the ringtone type. Each failure shows its own toast and stops. Only then
	 * does SetRingtoneService receive the item, the playlist folder and the type.
	 */
	private void setRingtone(int index, int soundType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(index)
					? playlist.getItem(index) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(this,
					SetRingtoneService.class);
			intent.putExtra("com.cymelin.alghayte.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.cymelin.alghayte.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.cymelin.alghayte.SetRingtoneService.RINGTONE_TYPE",
					soundType);
			startService(intent);
		} else {
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
	 * removed in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.cymelin.alghayte.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.cymelin.alghayte.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to playback broadcasts only while the service plays this playlist, then updates the
	 * title, buttons, seek bar and time blink for each state. After each STATE_CHANGED the list is
	 * redrawn so row states match.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
							  Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.cymelin.alghayte.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra(
						"com.cymelin.alghayte.extra.STATE");
				intent.getIntExtra(
						"com.cymelin.alghayte.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no PlaybackState, so the
				// sender must always include a valid name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
						stateName);
				switch (state) {
					// Preparing shows the pause button ahead of time and resets progress to 0:00.
					// Playing refreshes all controls. Paused starts the time blink.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
					// Stopped resets the bar and time. The title is cleared only when it is not
					// already the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetTimeBlink();
						if (statusText != null && !statusText.equals(
								getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.cymelin.alghayte.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions move the bar only while a seek bar is cached. After onStop it stays
				// null until updateControls finds it again.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.cymelin.alghayte.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.cymelin.alghayte.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.cymelin.alghayte.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track. A non-empty text arriving while the service is
				// stopped is blanked, unless the title already reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(
							getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.cymelin.alghayte.broadcast.TRACK_CHANGED".equals(action)
					&& "com.cymelin.alghayte.broadcast.ERROR".equals(action)) {
				// An ERROR broadcast shows its message in place of the track title. TRACK_CHANGED
				// is registered but ignored here.
				String errorMessage = intent.getStringExtra("com.cymelin.alghayte.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Polls the service every second while it plays, rescheduling itself through the seek bar. The
	 * loop ends when playback stops or the service or seek bar is missing. updateControls starts
	 * it.
	 */
	private final Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means no position yet. The bar is still given -1, which ProgressBar
					// clamps to 0, and the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick shows or hides the current-time label according to timeVisible and then flips it,
	 * so the label blinks while playback is paused.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Stops blinking and leaves the time visible. It does nothing before the time view has been
	 * found.
	 */
	private void resetTimeBlink() {
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar again on every call and syncs all controls with the service. While
	 * this playlist is playing it sets the max, position, times and seek listener. Otherwise it
	 * shows a disabled bar at 0:00 with the no_track title.
	 */
	private void updateControls() {
		final SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
		this.seekBar = seekBar;
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service's title is applied only when no title is shown yet, or the shown
					// one is no_track, so an error message set earlier is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String text;
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTime(text);

					position = audioService.getDuration();
					text = position != -1 ? TimeFormatter.format(position) : "0:00";
					setTotalTime(text);

					// Starts the once-per-second progress loop only when audio is actually
					// playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags count. They seek the service only while it plays this
						// playlist, but the time label follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				resetTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * statusText is stored even when no title view exists, so onSaveInstanceState still saves the
	 * latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}

	}

	/**
	 * True when both the service and the playlist exist and the service's playlist matches this
	 * one according to isSamePlaylist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button is shown only when audio is playing from this playlist. Playback of
		// another list keeps the play button visible here.
		isPlaying = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * For an expandable playlist it reads the manager's stored status. EXPANDED starts a new
	 * expansion, and SAVED reloads with a one-day max age. Any other status leaves the list as is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio624353_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(MILLISECS_PER_DAY);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type read here is not sent in the intents below, which pass 0.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds the playback and cache services once per start. Both are released together in
		// onStop.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.cymelin.alghayte.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, which keeps
		// registration paired one-to-one with the unregistering in onStop.
		if (stateReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cymelin.alghayte.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.cymelin.alghayte.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.cymelin.alghayte.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.cymelin.alghayte.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.cymelin.alghayte.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			if (stateReceiver != null) {
				broadcastManager.registerReceiver(stateReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cymelin.alghayte.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.cymelin.alghayte.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cymelin.alghayte.Audio624353.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.cymelin.alghayte.Audio624353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.cymelin.alghayte.Audio624353.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.cymelin.alghayte.Audio624353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.cymelin.alghayte.Audio624353.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Sets the initial control state. Before the service connects this shows the disabled,
		// no-track state.
		updateControls();
	}

	/**
	 * Asks the manager to load the saved playlist file. The max age is passed as an extra for the
	 * manager to apply.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent playlistIntent = new Intent(
				"com.cymelin.alghayte.Audio624353.PlaylistManager.action.LOAD",
				null,
				this, Audio624353_PlaylistManager.class);
		playlistIntent.putExtra(
				"com.cymelin.alghayte.PlaylistManager.extra.FILENAME",
				Audio624353.PLAYLIST_FILENAME);
		playlistIntent.putExtra(
				"com.cymelin.alghayte.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistIntent);
	}

	/**
	 * Hands the manager an expander template with the current modes, plus the four resource array
	 * ids, and asks it to save after expanding. The refresh progress stays visible until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent(
				"com.cymelin.alghayte.Audio624353.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(), Audio624353_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.path = "Audio624353/playlist_1072162_841869_624353";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The template is passed through the manager's static field before startService, just as
		// savePlaylist does.
		Audio624353_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistIntent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio624353_track_files);
		playlistIntent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio624353_track_titles);
		playlistIntent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio624353_track_descriptions);
		playlistIntent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio624353_track_types);
		playlistIntent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME",
				Audio624353.PLAYLIST_FILENAME);
		playlistIntent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		showRefreshMenu();
	}

	/**
	 * Takes in the playlist manager's results. Loaded and expanded playlists replace the current
	 * one while keeping the saved modes. A failed load starts an expansion, and expansion errors
	 * hide the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cymelin.alghayte.Audio624353.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced, so it compares the service's list
				// with the old one. The service gets the new list only if it had none or was
				// playing the old one.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the swap and reapplied, so the loaded list keeps the
				// user's shuffle and repeat choice.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio624353_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);

					setupList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded playlist is saved again here. The expanded case does not save,
					// because the expand request already asked the manager to save.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updateControls();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
			} else if ("com.cymelin.alghayte.Audio624353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing usable was stored, so the playlist is rebuilt from resources.
				expandPlaylist();
			} else if ("com.cymelin.alghayte.Audio624353.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio624353_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);

					setupList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// As in the loaded case, the service gets the new list only if it had none or
					// held the old one.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				hideRefreshMenu();
			} else if (!"com.cymelin.alghayte.Audio624353.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.cymelin.alghayte.Audio624353.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING is acted on. valueOf throws if the status extra names no
				// PlaylistStatus.
				String statusName = intent.getStringExtra("com.cymelin.alghayte.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the reloaded playlist to the service, keeping the current track position where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Both callers have already assigned newPlaylist to playlist, so this asks whether
				// the service holds a different instance. A different playlist altogether makes
				// the method return and leaves the service untouched.
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentPosition = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when its item matches the service's
					// current item. Otherwise the current item is searched in the new list, first
					// by item and then by uri. Example: a reload that inserts one track before
					// index 4 finds the playing track at 5.
					if (currentPosition == UNKNOWN_TRACK || !AudioItem.areSame(
							servicePlaylist.getItem(currentPosition), audioService.getCurrentItem())) {
						AudioItem currentTrackItem = audioService.getCurrentItem();
						if (currentTrackItem != null) {
							currentPosition = newPlaylist.indexOf(currentTrackItem);
							if (currentPosition == -1) {
								currentPosition = newPlaylist.indexOfUri(
										currentTrackItem.uri);
							}
						} else {
							currentPosition = UNKNOWN_TRACK;
						}
					}
					// An index that cannot be used, such as -1 when the track is gone, leaves the
					// new list's current index unchanged.
					if (newPlaylist.isValidIndex(currentPosition)) {
						newPlaylist.setCurrentIndex(currentPosition);
					}
				}
				// The new list takes the service's playback state so rows draw the right playing
				// or paused status.
				newPlaylist.playerState = audioService.getState();
			}
			// This is reached when the service has no playlist or when the positions were
			// reconciled above. The service then takes the new list and its resume position is
			// reset to zero.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Reconciles the cache service's entries for each playlist item with the files on disk and
	 * with the current playback state, off the main thread. It returns a Boolean telling
	 * onPostExecute whether the list must be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because every step reads the playlist and both services
		 * through it.
		 */
		Audio624353 activity;

		@Override
		protected final Object doInBackground(Object[] arg) {
			Playlist playlist = activity.playlist;
			boolean adapterRefreshNeeded = false;
			// Nothing is checked without a playlist and a bound cache service, and the result is
			// then false.
			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheAllowed = NetworkUtils.isCacheAllowed();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist());
					// When another playlist is playing, the placeholder item stands in for the
					// current item. isCurrentItem is only used together with isPlayingPlaylist.
					AudioItem currentItem = isPlayingPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					// Checking isCancelled on each step lets onStop's cancel end the loop early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;

						boolean isCurrentItem = item.isSameAs(currentItem);

						if (activity.audioCacheService.isAvailable(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);

							// A saved entry stays saved only when caching is allowed and its file
							// still exists in the cache directory.
							if (cacheItem.saved) {
								// A cached entry stays cached only while the cache directory exists
								// and its file still exists. Otherwise it is marked uncached.
								if (!(cacheAllowed && activity.isCachedFile(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(url, false);
									adapterRefreshNeeded = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A finished, unsaved download becomes saved when its file is
								// present. Otherwise it goes back to NONE.
								if (cacheAllowed && activity.isCachedFile(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								adapterRefreshNeeded = true;
							}

							CacheItem.CacheState newState = cacheItem.state;

							// Queued downloads are restarted when downloads are allowed. A PLAYING
							// or STREAMING entry that is no longer the playing track is set to
							// STOPPED.
							if (downloadAllowed && newState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if ((newState == CacheItem.CacheState.PLAYING ||
									newState == CacheItem.CacheState.STREAMING)
									&& (!isPlayingPlaylist || !isCurrentItem)) {
								activity.audioCacheService.setItemStatus(
										url,
										CacheItem.CacheState.STOPPED
								);
								adapterRefreshNeeded = true;
							}
						}
						// The playing track's entry is set to STREAMING, PLAYING or PAUSED
						// according to the service.
						if (isPlayingPlaylist && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(
											url,
											CacheItem.CacheState.STREAMING
									);
								} else {
									activity.audioCacheService.setItemStatus(
											url,
											CacheItem.CacheState.PLAYING
									);
								}
								adapterRefreshNeeded = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(
										url,
										CacheItem.CacheState.PAUSED
								);
								adapterRefreshNeeded = true;
							}
						}
					}

				} else {
					// Without a playback service only the saved flags are checked. Entries that
					// already agree with the disk skip the refresh flag through continue.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isAvailable(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.saved) {
									if (cacheAllowed && activity.isCachedFile(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheAllowed && activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								adapterRefreshNeeded = true;
							}
						}
					}

				}
			}
			return adapterRefreshNeeded;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean returned by doInBackground. The list is redrawn only if the task was not
			// cancelled and an entry changed.
			boolean doRefresh = (Boolean) result;
			if (!isCancelled() && doRefresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
