package com.cymelin.alghayte;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.support.v4.content.ContextCompat;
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

public class Audio624355 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached, passing the theme name "material".
     */
    private static AndromoActivity.ParentHelper themeHelper = new AndromoActivity.ParentHelper();
    /**
     * -1 means the resource id has not been looked up yet. onCreate fills it from AppNameUtils,
     * and the fallback share texts pass it to getAppName.
     */
    int appNameResId = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The two buttons are looked up lazily and cached. updateControls keeps exactly one of them
     * visible, depending on whether this playlist is playing.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Cleared in onStop and looked up again by updatePlayerUi. While it is null, progressUpdater
     * returns early and stops rescheduling itself.
     */
    private SeekBar seekBar;

    private TextView titleView;
    /**
     * The last text handed to setTrackTitle, even if no title view was found. It is saved in the
     * bundle, and other code compares it with the no_track string to decide whether the title may
     * be replaced.
     */
    private String statusText;

    /**
     * A single Toast is reused by showToast, so a new shuffle or repeat message replaces the one
     * on screen instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * The start values are overwritten by applyToolbarColors, which onCreate calls. The shuffle
     * and repeat indicators use inactiveColor while their mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int controlsBackgroundColor;

    /**
     * Set when playerConnection connects and cleared in onDestroy. serviceBound becomes true once
     * connected, while bindRequested is true from the bind call until onStop; together they stop
     * onStart from binding twice and tell onStop whether to unbind.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Audio cache service
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheHandle;

    /**
     * Each flag gates both the context-menu entry and the matching branch in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Keys in the player preference file from getPlayerPrefs. The values stored are enum names, so
     * getSavedShuffleMode and getSavedRepeatMode can read them back with valueOf.
     */
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the per-activity preferences from getPreferences: the list scroll row, the
     * playlist's player state name, and its current track index.
     */
    private final static String LIST_INDEX = "listIndex";
    private final static String PLAYER_STATE_KEY = "playerState";
    private final static String TRACK_KEY = "currentTrack";

    private boolean shareActionEnabled = true;

    /**
     * Non-null only while the options menu holds the refresh item. showRefreshAction expands its
     * action view to show progress.
     */
    private MenuItem refreshMenuItem;

    /**
     * All three flags go into the bundle so a recreated activity keeps its refresh state.
     * progressStartPending records a progress display that was asked for before the menu existed.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean progressStartPending;

    /**
     * The first three codes serve both as permission request codes and as values of
     * pendingRequestCode, and they select the ringtone type. REQUEST_WRITE_SETTINGS_ACTION
     * identifies the return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS_ACTION = 50;
    /**
     * -1 means no ringtone request is under way. Both are set before a dialog or permission
     * request and reset to -1 once the flow finishes, is refused or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * Whichever comes first of refreshPlaylistView and playerConnection (once both playlist and
     * service exist) consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;
    /**
     * Started when the cache service connects and cancelled in onStop; the task checks isCancelled
     * on each loop pass.
     */
    private CacheSyncTask cacheTask;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Each receiver is non-null exactly while it is registered with localBroadcastManager, between
     * onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True while the track info dialog is meant to be open. It is cleared by the dialog's OK and
     * cancel handlers and saved in the bundle, so onPrepareDialog only fills the view for a dialog
     * that is really showing.
     */
    boolean showingTrackInfo;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Inflated once in onCreateDialog and filled in again by onPrepareDialog each time the dialog
     * is shown.
     */
    private View trackInfoView;
    /**
     * The track info dialog's content. showTrackInfo fills it, onPrepareDialog shows it, and it
     * passes through the bundle so a recreated dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a lookup is pending. It is saved as a
     * parcelable so onCreate can see that a lookup was under way.
     */
    AudioItem trackInfoItem;
    MetadataTask loadTask;
    /**
     * Compared with a live stream's uri by isDifferentFromLastBad before a new query starts. Being
     * volatile, a write from any thread is seen by later reads.
     */
    volatile String lastBadUrl;

    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread. Dialog changes are
     * posted through it so they run after the current call has returned.
     */
    private final Handler mainHandler = new Handler();

    private int lastRotation = -1;

    /**
     * While the service is playing, this reposts itself every 1000 ms and copies the service
     * position into the seek bar and current-time label. It stops once the service or seekBar is
     * null or playback is no longer running; updatePlayerUi schedules it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            int seekPosition = audioService.getPosition();
            // -1 means the service has no position. ProgressBar clamps the -1 to its minimum, and
            // the label shows "0:00".
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            }
            else {
                seekBar.setProgress(seekPosition);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    static String getEventName() {
        // Gives "audio_event": "Audio" in lower case is "audio", and "_event" is appended.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.checkParentReachable(this, "material");
    }

    /**
     * Left empty and without a super call, so the base class's handling of this hint is not run
     * for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * handled decides whether the base class also sees the item. It is passed on only when this
     * method did not claim it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // This screen always answers this item with the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The share text comes from three sources, tried in order. First comes the service's
            // now-playing text, followed by the item's uri when that is a shareable link. Next
            // comes describeTrack of the local current item. Last is "listening to" with the app
            // name. For example, now-playing "Song" with a shareable uri U gives the listening_to
            // text for "Song", a space, then U.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track string is what the service reports when nothing is loaded, so
                    // it is never put into the share text.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableLink()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppNameUtils.getAppName(this, appNameResId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Built with the running service's own stop action and class, so the
                    // startService call reaches that same service instance.
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // After the mode is applied, handled is set to false, so the item still reaches the
            // base class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items are only claimed when a playlist exists; without one they are
                // passed to the base class untouched.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first so that refreshPlaylistView can scroll back
                // to it once the expanded list arrives; expandPlaylist then starts the rebuild and
                // shows progress.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs before each display of the menu and checks the radio item that matches the stored
     * shuffle mode and repeat mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu submenu = subMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                subMenuItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu submenu = subMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not listed below, checks the "off" item.
                int idToCheck = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                subMenuItem = submenu.findItem(idToCheck);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio624355_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles the return from the system write-settings screen. If writing is now allowed and a
     * ringtone request is still pending, the storage-permission step goes on. Otherwise the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_ACTION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSetRingtone(pendingRequestCode,
                            pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
            super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The local playlist is handed to the service, and resumePosition is reset so the
                // track starts from the beginning. The intent names the playlist's current index,
                // or 0 when there is no playlist, with PLAYER_TYPE 0.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist == null ? 0 : playlist.getCurrentIndex());
                intent.putExtra("com.cymelin.alghayte.extra.TRACK_INDEX", index);
                intent.putExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is playing this playlist, the service moves to the previous track.
            // Otherwise only the local cursor moves, and the rows are redrawn so the highlighted
            // row follows. With no playlist at all, an error toast is shown.
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Mirrors the previous button. The local cursor advances with AdvanceReason.MANUAL
            // when the service is not playing this playlist.
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
             }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
            // becomes SEQUENTIAL, each with a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
            // toast naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The mode is applied to the local playlist, the service playlist, the indicator and the
     * preferences, in that order, and then announced. The local list is shuffled before the
     * service list is compared with it, so hasSameOrder sees the new local order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled when there is no local list, or when
                // hasSameOrder reports an order that differs from the local one.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously. getShuffleMode reads this saved value before it looks at
        // any playlist, so the stored preference decides the mode from then on.
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same steps as setShuffleMode without any reordering. The service gets the mode through
     * its setter, and the local playlist through its field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor. ONE_TRACK shows the repeat-one icon in
     * activeColor. ALL_TRACKS shows the plain icon and ends in activeColor. Any other mode returns
     * early after applying the inactive tint itself.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color = inactiveColor;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio624355_activity_title);

        // The player controls are inflated into the stub. With NO_ID as the inflated id, the
        // inflated root keeps its own id, R.id.music_controls, which onToolbarSwatchReady looks
        // up. The stub is hidden if inflation returned nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are found only after the stub has been inflated, because they
        // live in the controls layout. They are cached for updateControls.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used below without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean lookupPending = false;
        // Looked up only once, since -1 is the field's start value.
        if (appNameResId == -1) {
            appNameResId = AppNameUtils.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            // Keys read here must match those written in onSaveInstanceState. lookupPending is true
            // when a track-info lookup was pending.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            lookupPending = ((trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is shown again at once, before any service has connected.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A launch intent may ask for a track to start playing; the index is kept in autoPlayTrack
        // until the playlist and the service are both ready.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager is still loading or expanding, no new request is started; its
        // broadcast will deliver the playlist. The flags are computed only on a fresh start,
        // because on recreation they came from the bundle.
        if (Audio624355_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio624355_track_types, R.array.Audio624355_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio624355_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            // An expandable playlist is requested from the manager. The max cache age is 0 while a
            // track info dialog or lookup is active, and otherwise 24 * 60 * 60 * 1000 =
            // 86,400,000 ms, which is one day.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio624355_track_types, R.array.Audio624355_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || lookupPending ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                // A fixed playlist is built right here from the four resource arrays. The saved
                // modes are applied, and the adapter is installed by refreshPlaylistView with no
                // service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio624355/playlist_1072162_841869_624355";
                expander = expander.fromResources(this, R.array.Audio624355_track_files,
                        R.array.Audio624355_track_titles, R.array.Audio624355_track_descriptions,
                        R.array.Audio624355_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the foreground color from the toolbar theme rather
        // than from a swatch.
        applyToolbarColors(-1);
    }

    /**
     * The framework creates each dialog id once and reuses it until removeDialog. onPrepareDialog
     * then refreshes its content on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    // Both closing paths clear showingTrackInfo, so a recreated
                                    // activity does not fill and show the dialog again.
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the running lookup, forgets the item and removes the dialog, so
                // the next showDialog builds a new one whose prepare step starts a fresh lookup.
                // Nothing happens when no task is running.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            trackInfoItem = null;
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon, or removed completely when
        // sharing is off.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when the playlist can be expanded. If progress was asked for
        // before the menu existed, it is shown now that the item is there.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the item forgotten, so no listener result can reopen a
        // dialog. The service reference is cleared, and blinking stops before the base class tears
        // the activity down.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause; refreshPlaylistView restores it from the
        // same preferences.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional field (artist, album, year, trackInfoShoutcast and description)
                // shows its heading, divider and text only when it is non-empty, and hides all
                // three otherwise. A missing title shows the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout has measured the
                                // description. trackInfoScrollY is either the restored offset from
                                // the bundle or 0 when showTrackInfo has just filled the fields.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Runs each time DIALOG_GETTING_TRACK_INFO is shown and starts one metadata task
                // for trackInfoItem. Its listener closes this progress dialog and opens the info
                // dialog.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadUrl is not queried again. It goes
                        // straight to the dialog with an empty result, which shows only the item's
                        // title and description. A null uri also skips the query, because
                        // isDifferentFromLastBad returns false for it.
                        final boolean newUrl = isDifferentFromLastBad(item.uri);
                        if (newUrl) {
                            trackInfoItem = item;
                            final MetadataFetchTask.LoadListener listener = new Audio624355LoadListener(this, item);
                            MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);
                            loadTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    }
                    else {
                        // Non-stream items go through a TrackInfoListener. Asset files are read
                        // locally; anything else is fetched by uri.
                        trackInfoItem = item;

                        // file
                        final TrackInfoListener listener = new Audio624355TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            // asset
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            loadTask = assetTask;
                            try {
                                // A non-empty playlist folder prefixes the asset name. For
                                // example, folder "music" and uri "a.mp3" open "music/a.mp3",
                                // while a null or empty folder opens "a.mp3" unchanged.
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup is abandoned: no task,
                                // no pending item, and the progress dialog is removed on the next
                                // main-thread pass.
                                e.printStackTrace();
                                loadTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                            loadTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to fetch, so the progress dialog
                    // removes itself.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Called from the metadata listeners and from onPrepareDialog. The dialog work is posted to
     * mainHandler so it runs after the current showDialog. loadTask and trackInfoItem are cleared
     * at once so a save in between does not restart the lookup.
     */
    void showTrackInfo(
            final AudioItem item,
            final LoadResult result) {
        loadTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // An empty or null result keeps only the item title and leaves the
                    // trackInfoShoutcast text empty, so onPrepareDialog hides that section.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String delim = System.getProperty("line.separator");
                        String songTitle = result.getSongTitle();
                        // A non-empty song title is appended after a blank line. For example, item
                        // "Radio X" and song "Tune" give "Radio X", the line separator twice, then
                        // "Tune".
                        if (songTitle.length() > 0) {
                            trackInfoTitle = item.title + delim + delim + songTitle;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines joined by the platform line separator: online or offline
                        // (online when streamStatus is non-zero), current and unique listeners,
                        // peak listeners, max listeners, and bitrate.
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(result.streamStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(delim);
                        sb.append(getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners));
                        sb.append(delim);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        sb.append(delim);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        sb.append(delim);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    // Artist, album and year are cleared so values from an earlier lookup do not
                    // show; the description always comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Returns false for a null url, so callers treat it like the last bad one. With lastBadUrl
     * null, any non-null url counts as different.
     */
    private boolean isDifferentFromLastBad(String url) {
        boolean result = false;
        if (url != null) {
            result = !url.equals(lastBadUrl);
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code selects the ringtone type. Empty grant results, as from an interrupted
        // request, count as a refusal, and so does a denied first result.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every path, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only while a lookup is pending; its presence is how onCreate sets
        // lookupPending.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the key is left out, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is reread on each start from PodcastPreferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound once per start and, with BIND_AUTO_CREATE, are created if they
        // are not running. The player is bound with a START action intent carrying PLAYER_TYPE 0.
        // The bind flags are reset in onStop, so the next onStart binds again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.cymelin.alghayte.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Playback broadcasts are registered with the local broadcast manager only between onStart
        // and onStop, so the controls are redrawn only while the screen is visible.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cymelin.alghayte.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.cymelin.alghayte.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.cymelin.alghayte.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.cymelin.alghayte.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.cymelin.alghayte.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cymelin.alghayte.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.cymelin.alghayte.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cymelin.alghayte.Audio624355.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.cymelin.alghayte.Audio624355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.cymelin.alghayte.Audio624355.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.cymelin.alghayte.Audio624355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.cymelin.alghayte.Audio624355.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }

        // Draws the controls from the service reference held right now; playerConnection draws
        // them again once the bind completes.
        updatePlayerUi();
   }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist, the manager's stored status decides the work. EXPANDED
        // starts a new expansion, SAVED reloads with the one-day max age, and any other status
        // changes nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio624355_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable &&
                !Audio624355_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both connections were bound together in onStart, so they are unbound together. The flags
        // guard the calls, because unbindService throws IllegalArgumentException for a connection
        // that is not bound.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these views makes progressUpdater stop rescheduling and makes setTrackTitle and
        // updatePlayerUi look them up again after restart.
        titleView = null;
        seekBar = null;

        // Collapses any refresh progress and clears the pending flag; onCreate or onRestart starts
        // it again if a new expansion is under way.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background color was found, so the controls keep their current background.
        // The foreground color is passed on, and -1 there falls back to the toolbar theme.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0)
            return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action (1 to 4 for ringtone, notification, alarm and share; 6
        // for track info), and the item id carries the row position. An invalid position adds no
        // entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.NONE + 6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that report a phone radio, matching
            // the check in setRingtoneForType.
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                menu.add(Menu.NONE + 1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(Menu.NONE + 2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(Menu.NONE + 3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(Menu.NONE + 4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu puts the track position in the item id and the action in the
        // group id. An id of -1 can only come from another menu, so it is passed on.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case Menu.NONE + 6: // track info
                // Only the item is stored here. showDialog calls onPrepareDialog, which starts the
                // metadata lookup for it.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case Menu.NONE + 1: // set ringtone
                if (!ringtoneMenuEnabled)
                    break;
                // If system settings can already be written, the storage-permission step follows
                // directly. Otherwise the user is first sent to the write-settings screen, and
                // onActivityResult goes on from there.
                if (canWriteSettings()) {
                    requestStorageThenSetRingtone(REQUEST_SET_RINGTONE, position);
                }
                else {
                    requestWriteSettingsThenSetRingtone(REQUEST_SET_RINGTONE, position);
                }
                break;
            case Menu.NONE + 2: // set notification sound
                if (!notificationMenuEnabled)
                    break;
                if (canWriteSettings()) {
                    requestStorageThenSetRingtone(REQUEST_SET_NOTIFICATION_SOUND, position);
                }
                else {
                    requestWriteSettingsThenSetRingtone(REQUEST_SET_NOTIFICATION_SOUND, position);
                }
                break;
            case Menu.NONE + 3: // set alarm sound
                if (!alarmMenuEnabled)
                    break;
                if (canWriteSettings()) {
                    requestStorageThenSetRingtone(REQUEST_SET_ALARM_SOUND, position);
                }
                else {
                    requestWriteSettingsThenSetRingtone(REQUEST_SET_ALARM_SOUND, position);
                }
                break;
            case Menu.NONE + 4: // share track
                if (!shareMenuEnabled)
                    break;
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // describeTrack returns an empty string only for an item with neither
                        // title nor uri; then the text falls back to "listening to" with the app
                        // name.
                        String text = describeTrack(trackItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    AppNameUtils.getAppName(this, appNameResId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            case Menu.NONE + 11: // download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // A PLAY intent for the service is built for this track, carrying the
                        // playlist id, the manager prefix, the title and a PendingIntent that
                        // reloads the saved playlist file. It is wrapped in a PendingIntent that
                        // the cache service receives with the download. Each PendingIntent gets
                        // its own request code from IdGenerator.
                        int targetReqId = IdGenerator.nextRequestCode();
                        String trackName = trackItem.title;
                        Intent playIntent =
                                new Intent("com.cymelin.alghayte.audio.action.PLAY", null,
                                        this, AudioService.class);
                        playIntent.putExtra("com.cymelin.alghayte.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.cymelin.alghayte.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra(
                                "com.cymelin.alghayte.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio624355_PlaylistManager.getActionPrefix());
                        if (trackName != null && !trackName.isEmpty()) {
                            playIntent.putExtra("com.cymelin.alghayte.extra.TITLE", trackName);
                        }
                        Intent plMgrIntent =
                                Audio624355_PlaylistManager.createLoadIntent(
                                        this, "Audio624355_playlist.json");
                        playIntent.putExtra("com.cymelin.alghayte.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextRequestCode(),
                                        plMgrIntent, 0));
                        final PendingIntent targetIntent =
                                PendingIntent.getService(this,
                                        targetReqId, playIntent, 0);
                        if (targetIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the target intent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        trackItem.uri, false, true, targetIntent);
                            }
                            else {
                                Intent intent = new Intent("com.cymelin.alghayte.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelin.alghayte.extra.FROM_URI",
                                        trackItem.uri);
                                intent.putExtra("com.cymelin.alghayte.extra.AUTOPLAY", true);
                                intent.putExtra("com.cymelin.alghayte.extra.AUTOPLAY_INTENT",
                                        targetIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case Menu.NONE + 12: // download (without autoplay)
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // The same two routes as above, but with AUTOPLAY false and no target
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(trackItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.cymelin.alghayte.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cymelin.alghayte.extra.FROM_URI",
                                    trackItem.uri);
                            intent.putExtra("com.cymelin.alghayte.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case Menu.NONE + 13: // stop caching
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case Menu.NONE + 14:
            case Menu.NONE + 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case Menu.NONE + 16: // pause
                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing. resumePosition is reset and setShouldResume is set to false
                // before the command is sent.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setShouldResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case Menu.NONE + 17: // stop
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setShouldResume(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case Menu.NONE + 18: // rewind to start
                boolean dataSetChanged = false;

                // For the current track, the service seeks to 0 and the cached progress is reset.
                // For any other row, only the cached progress is reset, which needs a bound cache
                // service. Rows are redrawn whenever something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setShouldResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(position), 0);
                        }
                        dataSetChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getUri(position), 0);
                        dataSetChanged = true;
                    }
                    if (dataSetChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case Menu.NONE + 19: // delete download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent carrying the item's uri starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.cymelin.alghayte.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cymelin.alghayte.extra.FROM_URI",
                                    trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // servicePlaylistIsCurrentPlaylist must be computed before playlist is replaced,
            // because it compares the service's list with the old local one. It is true when the
            // service holds no list or the same list.
            if ("com.cymelin.alghayte.Audio624355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean servicePlaylistIsCurrentPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's current playlist replaces the local one and gets the stored modes.
                // The service and the rows are updated, the list is saved, and the service is
                // handed the new list if it was on the old one. Blinking restarts if that playback
                // is paused.
                Playlist pl = Audio624355_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();
                    if (servicePlaylistIsCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isServicePlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.cymelin.alghayte.Audio624355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.cymelin.alghayte.Audio624355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except that nothing is saved here; expandPlaylist
                // already asked the manager to save after expanding. The refresh progress is
                // hidden either way.
                boolean servicePlaylistIsCurrentPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio624355_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (servicePlaylistIsCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.cymelin.alghayte.Audio624355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.cymelin.alghayte.Audio624355.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, which throws IllegalArgumentException
                // for a name that PlaylistStatus does not define. Only ERROR_EXPANDING changes
                // anything: it ends the refresh progress.
                String errString =
                        intent.getStringExtra("com.cymelin.alghayte.PlaylistManager.extra.STATUS");
                if (errString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cymelin.alghayte.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.cymelin.alghayte.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // playback of another list leaves these controls alone.
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.cymelin.alghayte.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState =
                        intent.getStringExtra("com.cymelin.alghayte.extra.STATE");
                intent.getIntExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);
                // The state name is parsed with valueOf, so the extra must hold a PlaybackState
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                switch (state) {
                    // Stopped resets the bar and time, shows the play button and stops blinking. A
                    // real title is blanked; the no_track text is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused shows the play button and makes the current-time label blink until
                    // stopBlinking runs.
                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        // Playing redraws everything, which also schedules progressUpdater again.
                        updatePlayerUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing row's look follows the
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.cymelin.alghayte.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition =
                            intent.getIntExtra("com.cymelin.alghayte.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.cymelin.alghayte.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.cymelin.alghayte.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While stopped, a real title already on
                // screen is replaced by an empty string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.cymelin.alghayte.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.cymelin.alghayte.broadcast.ERROR".equals(action)) {
                // A service error message takes the place of the track title.
                String errString =
                        intent.getStringExtra("com.cymelin.alghayte.extra.ERROR_MESSAGE");
                if (errString != null) {
                    setTrackTitle(errString);
                }
            }
        }
    }

    /**
     * For example, title "Intro", artist "Band", album "Live" and no year give "Intro (Band,
     * Live)". A remote item adds a space and its uri. With no title the uri alone is used, and a
     * null item gives an empty name. A name is wrapped in the listening_to string; none gives "".
     */
    private String describeTrack(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String performer = item.artist;
                String album = item.album;
                String recordingDate = item.year;
                boolean hasPerformer = (performer != null && performer.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasRecordingDate = (recordingDate != null && recordingDate.length() > 0);
                // Only the fields present are listed, separated by ", ". For example, a title and
                // a year alone give the title followed by the year in parentheses.
                if (hasPerformer || hasAlbum || hasRecordingDate) {
                    title += " (";
                    if (hasPerformer) {
                        title += performer;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasRecordingDate) {
                            title += ", " + recordingDate;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasRecordingDate) {
                            title += ", " + recordingDate;
                        }
                    } else if (hasRecordingDate) {
                        title += recordingDate;
                    }
                    title += ")";
                }
                if (item.isShareableLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackName = title;
            } else {
                // Without a title, the uri is used as it is, and no shareable-link check applies.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    private void showRefreshAction() {
        // Expanding the action view shows the progress. Without a menu item yet, the request is
        // recorded so onCreateOptionsMenu can show it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
        else {
            progressStartPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    private void loadPlaylist(long maxPlaylistCacheAgeMillis) {
        // Asks the manager to load the playlist file, giving it the max age in milliseconds. The
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        Intent intent = new Intent("com.cymelin.alghayte.Audio624355.PlaylistManager.action.LOAD", null,
                this, Audio624355_PlaylistManager.class);
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", "Audio624355_playlist.json");
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistCacheAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.cymelin.alghayte.Audio624355.PlaylistManager.action.SAVE", null,
                this, Audio624355_PlaylistManager.class);
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", "Audio624355_playlist.json");
        // The intent carries only the file name, so the playlist to save reaches the manager
        // through setCurrentPlaylist, which is called before the service is started.
        Audio624355_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.cymelin.alghayte.Audio624355.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio624355_PlaylistManager.class);
        // The manager is given a playlist built from the expander with this screen's path and
        // stored modes but no track resources. The four resource array ids travel in the intent,
        // SAVE_AFTER_EXPANDING asks for a save once done, and PLAYLIST_EXPANDED reports back.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio624355/playlist_1072162_841869_624355";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio624355_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio624355_track_files);
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio624355_track_titles);
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio624355_track_descriptions);
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio624355_track_types);
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME",
                "Audio624355_playlist.json");
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message == null || message.length() <= 0)
            return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            // A missing key falls back to SEQUENTIAL, so a null result comes only from
            // getPlayerPrefs returning null.
            result = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            // A missing key falls back to OFF, as above.
            result = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The order is: the saved preference, then the local playlist, then the service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The order is: the saved preference, then the local playlist, then the service, then OFF.
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private SharedPreferences getPlayerPrefs() {
        // A named file, unlike getPreferences, which saveListPosition uses and which is tied to
        // this activity class.
        return getSharedPreferences("com.cymelin.alghayte.AudioActivity", Context.MODE_PRIVATE);
    }

    private void saveListPosition() {
        if (layoutManager == null)
            return;
        // The first fully visible row is stored. NO_POSITION, as for an empty list, is stored as
        // 0.
        int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listPosition == RecyclerView.NO_POSITION)
            listPosition = 0;
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX, listPosition);
                if (playlist != null) {
                    editor.putString(PLAYER_STATE_KEY,
                            playlist.playerState.name());
                    editor.putInt(TRACK_KEY, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Defaults to row 0 when nothing was saved.
            int listPosition = settings.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    private void requestStorageThenSetRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Without the storage permission, a rationale dialog comes first when the platform asks
        // for one, and the request is made with pendingRequestCode. The answer arrives in
        // onRequestPermissionsResult. A refusal or cancel in the dialog clears the pending
        // request.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio624355.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // With permission already granted, the request code is mapped to a RingtoneManager
            // type and applied at once. A code other than the three ringtone codes sets nothing,
            // but still clears the pending state.
            int type = -1;
            switch (pendingRequestCode) {
                case REQUEST_SET_RINGTONE:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneForType(pendingTrackIndex, type);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneForType(pendingTrackIndex, type);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtoneForType(pendingTrackIndex, type);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsThenSetRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // OK opens the system write-settings screen for this package, and its result returns with
        // REQUEST_WRITE_SETTINGS_ACTION. Cancel or dismissal clears the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.cymelin.alghayte"));

                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_ACTION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons; it tells them apart by the "which" argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setRingtoneForType(int trackIndex, int type) {
        AudioItem trackItem = null;
        // The checks run in order: external storage mounted, a playlist present, a valid index,
        // not a live stream, and a phone radio for the ringtone type. Each failure shows its own
        // toast. Only when all pass does SetRingtoneService get the item, the playlist folder and
        // the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularRadio() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra("com.cymelin.alghayte.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.cymelin.alghayte.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cymelin.alghayte.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean isServicePlayingPlaylist() {
        // True only when both exist and the service's playlist counts as the same list as the
        // local one.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no write-settings grant, so writing is always allowed there.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this));
    }

    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as
        // none.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    private boolean cacheFileExists(String fileName) {
        // False without a bound cache service or with a null or empty name. Otherwise it checks
        // the file under the cache directory.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                // Callers pass only the three RingtoneManager types listed; any other type throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds this very object, the index matching below is
                // skipped.
                if (servicePlaylist != playlist) {
                    // A service that holds a different playlist keeps it. The method returns
                    // without handing over the new list or resetting resumePosition.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item being played.
                    // Otherwise the played item is searched for in the new list with indexOf and
                    // then by uri. For example, if the service plays uri U and U sits at index 5
                    // of the new list, the new current index becomes 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state before the service is
                // handed it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void refreshPlaylistView() {
        if (this.recyclerView == null)
            return;
        // The adapter is created on the first call and only re-pointed at the new playlist
        // afterwards, so the recycler keeps its adapter.
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this,
                            this,
                            this,
                            this.playlist,
                            R.layout.audio_list_row_audio624355);
            this.recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Auto-play needs both playlist and service; if the service is not bound yet,
            // playerConnection handles it instead. A track starts only when the service is stopped
            // or paused on another list, so ongoing playback of this list is not interrupted.
            // autoPlayTrack is used once.
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!pendingAutoPlay)
                    return;
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            // The index is set before the adapter is read, and the item comes from the adapter's
            // own playlist. Nothing plays when the adapter has no item there or the service is not
            // bound.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem audioItem = (adapter == null ? null :
                (AudioItem)adapter.getItem(trackIndex));

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setShouldResume(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.cymelin.alghayte.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Cleared so setTrackTitle looks the view up again.
                titleView = null;

                // If the connection was lost, the play intent is reused to bind again;
                // playerConnection then redraws. Otherwise the controls are redrawn at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerUi();
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SEQUENTIAL shows the shuffle icon in inactiveColor. SHUFFLE keeps the icon and tints
            // it activeColor. Any other mode is treated like SEQUENTIAL.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // Runs on every bind. It redraws the controls and starts blinking if this list is
            // paused on the service.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null && isServicePlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // configure the service with media information
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, gets the local one. A service
                    // on the same list keeps its own instance, which becomes the local playlist
                    // and the adapter's list, so both share one cursor and state. A different list
                    // on the service is left alone.
                    if (servicePlaylist == null || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setShouldResume(false);
                    }
                    else {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.resumePosition = 0;
                            audioService.setShouldResume(false);

                            PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // A track asked for by the launch intent starts once the service is bound, and
                    // then the request is cleared. pendingAutoPlay starts track 0 instead.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The cache service is told to use audio_cache.dat and is passed Audio624355_cache.dat
            // through mergeAndDelete. Only after that does CacheSyncTask start, so the task reads
            // the cache state left by those calls.
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio624355_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio624355.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Runs in the background to bring each playlist item's cache entry in line with the files on
     * disk, the network rules and the current playback. It returns whether anything changed, so
     * onPostExecute redraws the rows only then. The activity field must be set before execute.
     */
    final class CacheSyncTask extends
            AsyncTask<Void, Void, Boolean> {
        Audio624355 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean dataSetChanged = false;
            if (playlist == null || activity.audioCacheService == null) {
                return dataSetChanged;
            }

            // NetworkUtils decides whether caching is allowed at all and whether downloads may
            // start on the current connection.
            boolean cacheAuthorized = NetworkUtils.isCacheAllowed();
            boolean allowedConnection = NetworkUtils.isDownloadAllowed();

            if (activity.audioService != null) {
                boolean isServicePlaylist =
                        activity.playlist.isSamePlaylist(
                                activity.audioService.getPlaylist());
                // When the service plays another list, AudioItem.empty() is used as the current
                // item, so no row matches it.
                AudioItem currentItem =
                        (isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                int songsCount = activity.playlist.size();
                for (int i = 0; i < songsCount && !isCancelled(); i++) {
                    AudioItem songItem = activity.playlist.getItem(i);
                    if (songItem == null)
                        continue;

                    String fileName = songItem.uri;
                    boolean isCurrentItem = songItem.isSameAs(currentItem);

                    if (activity.audioCacheService.isAvailable(fileName)) {
                        CacheItem cacheItem =
                                activity.audioCacheService.getItem(fileName);
                        // A saved entry loses its flag when caching is not allowed or the file is
                        // gone. A DOWNLOADED entry becomes saved if its file exists, and otherwise
                        // drops back to NONE.
                        if (cacheItem.saved) {
                            if (!(cacheAuthorized && activity.cacheFileExists(cacheItem.fileName))) {
                                activity.audioCacheService.setItemFlag(
                                        fileName, false);
                                dataSetChanged = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheAuthorized && activity.cacheFileExists(cacheItem.fileName)) {
                                activity.audioCacheService.setItemFlag(
                                        fileName, true);
                            }
                            else {
                                activity.audioCacheService.setItemStatus(
                                        fileName, CacheItem.CacheState.NONE);
                            }
                            dataSetChanged = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued entries start downloading only on an allowed connection and only
                        // for downloadable, non-stream items. Entries still marked PLAYING or
                        // STREAMING that are not the service's current track are reset to STOPPED.
                        if (allowedConnection && state == CacheItem.CacheState.QUEUED) {
                            if (songItem.isDownloadable() && !songItem.type.isLiveStream()) {
                                activity.audioCacheService.downloadFile(songItem.uri);
                            }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) &&
                                (!isServicePlaylist || !isCurrentItem)) {
                            activity.audioCacheService.setItemStatus(fileName,
                                    CacheItem.CacheState.STOPPED);
                            dataSetChanged = true;
                        }
                    }

                    // The current track's entry takes its status from the service: STREAMING or
                    // PLAYING while playing, and PAUSED while paused.
                    if (isServicePlaylist &&
                            isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(fileName,
                                        CacheItem.CacheState.STREAMING);
                            }
                            else {
                                activity.audioCacheService.setItemStatus(fileName,
                                        CacheItem.CacheState.PLAYING);
                            }
                            dataSetChanged = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(fileName,
                                    CacheItem.CacheState.PAUSED);
                            dataSetChanged = true;
                        }
                    }
                }
            }
            else {
                // Without a service, no playback state is known, so only the saved flags and
                // downloaded files are checked.
                int songsCount = activity.playlist.size();
                for (int i = 0; i < songsCount && !isCancelled(); i++) {
                    AudioItem songItem = activity.playlist.getItem(i);
                    if (songItem == null)
                        continue;

                    String fileName = songItem.uri;
                    if (activity.audioCacheService.isAvailable(fileName)) {
                        CacheItem cacheItem =
                                activity.audioCacheService.getItem(fileName);
                        if (cacheItem.saved) {
                            if (cacheAuthorized && activity.cacheFileExists(cacheItem.fileName)) {
                                continue;
                            }
                            activity.audioCacheService.setItemFlag(
                                    fileName, false);
                            dataSetChanged = true;
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheAuthorized && activity.cacheFileExists(cacheItem.fileName)) {
                                activity.audioCacheService.setItemFlag(
                                        fileName, true);
                            }
                            else {
                                activity.audioCacheService.setItemStatus(
                                        fileName, CacheItem.CacheState.NONE);
                            }
                            dataSetChanged = true;
                        }
                    }
                }
            }

            return dataSetChanged;
        }

        @Override
        protected void onPostExecute(Boolean dataSetChanged) {
            // Rows are redrawn only for a task that was not cancelled, that changed something, and
            // whose activity still has its recycler.
            if (!isCancelled() && dataSetChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // Stops the blinking of the current time and leaves it visible.
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible; the tick interval is
     * set inside BlinkTimer. Paused states start it, and stopBlinking and onDestroy stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    private void updatePlayerUi() {
        // Looked up again on every call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service is playing this playlist. The bar's
            // maximum is the track duration, the title is set only if none is shown yet or it
            // shows no_track, and a -1 position or duration is shown as "0:00".
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int maxPosition = audioService.getDuration();
                    seekBar.setMax(maxPosition);

                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        setTotalTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // The update loop runs only while playing; the next Playing broadcast
                    // schedules it again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.
                        OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only on this list's playback; changes made in
                        // code are ignored.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updateControls(audioService.isPlaying());
            }
            else {
                // Without this list's playback, the bar is disabled and reset, the no_track title
                // is shown, and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updateControls(boolean playing) {
        // A playing service counts only when it plays this playlist.
        playing = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept even when no view is found, so onSaveInstanceState still saves it.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void applyToolbarColors(int foregroundColor) {
        // -1 takes the foreground color of the toolbar theme's themed context; if the theme
        // attribute is missing, the current activeColor stays. inactiveColor is the dimmed active
        // color when the theme exists, and otherwise equals activeColor.
        if (foregroundColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(
                    this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            this.activeColor = foregroundColor;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.getAttributeResourceId(
                this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getDimmedColor(
                    ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }

        // The play, pause, previous and next buttons and the three text labels get activeColor.
        // The shuffle and repeat indicators start in inactiveColor, and their update methods
        // switch them to active when their mode is on.
        ImageView imageView =
                (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView =
                (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

}
