/*
 * Shows one audio playlist in a RecyclerView and drives a bound AudioService through start-service
 * intents, mirroring its state in a control bar of seek bar, time labels, title and play, pause,
 * previous, next, shuffle and repeat buttons. An expandable playlist is loaded, expanded and saved
 * by Audio624357_PlaylistManager, whose replies arrive as local broadcasts to
 * PlaylistManagerReceiver; otherwise the list is built at once from resource arrays. onStart binds
 * the playback and cache services and registers receivers, and onStop undoes both. Shuffle and
 * repeat modes persist in shared preferences, and long-press menus handle track info, ringtones,
 * sharing and downloads.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Handles clicks on the control bar buttons and the adapter's row click and row context-menu
 * callbacks; setupAdapter passes the activity itself three times to PlaylistAdapter.
 */
public class Audio624357
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabledByDefault = true;

    /**
     * Static, so one helper instance serves every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();

    // Ringtone item is shown in the context menu only if the device supports phone calls
    private boolean ringtoneEnabled = true;

    // Handles notification sound
    private boolean notificationEnabled = true;

    // Handles alarm sound
    private boolean alarmEnabled = true;

    // Handles share in the context menu
    private boolean shareEnabled = true;

    // Show and handle the share menu option
    private boolean showShareAction = true;

    /**
     * Set in onCreate and used for every register and unregister call, so the three receivers
     * below hear only broadcasts sent through LocalBroadcastManager inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is created and registered in onStart only while it is null, then
     * unregistered and set to null in onStop, so a start and stop cycle never registers the same
     * receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The six trackInfo strings hold the text of the track info dialog (id 2): fillTrackInfo
     * writes them, onPrepareDialog reads them, and onSaveInstanceState together with onCreate
     * carry them across recreation so a recreated activity can refill the dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView; captured in onSaveInstanceState while the dialog
     * shows, reset to 0 for each newly filled track, and applied in onPrepareDialog once layout
     * has run.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be visible; its OK button and its cancel listener set it
     * back to false. onPrepareDialog fills the dialog only when it is true, and onCreate uses it
     * to choose a zero playlist age.
     */
    boolean showingTrackInfo;
    /**
     * Track whose metadata is being fetched for the loading dialog (id 3). It is saved as a
     * Parcelable, so a non-null value after recreation marks that a fetch was in progress;
     * showTrackInfo, the dialog's cancel listener and onDestroy clear it.
     */
    AudioItem pendingItem;
    /**
     * Inflated each time dialog 2 is created in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look up child views in it, and it stays null until that dialog exists.
     */
    private View trackInfoView;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored with the instance state, and comparing it against the no_track string decides
     * whether a stopped track clears the title.
     */
    private String statusText;

    /**
     * When true, the first track is played once both the playlist and the service are ready, in
     * setupAdapter or onServiceConnected; onCreate starts it as false.
     */
    private boolean pendingAutoPlay;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. True routes the list
     * through the playlist manager (load, expand, save on stop); false builds it directly in
     * onCreate.
     */
    private boolean playlistExpandable;

    // Manipulation with "refresh" action
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh item. It is set together with playlistExpandable,
     * so a list built from resources shows no refresh action; progressStartPending above holds a
     * spinner request until the menu exists.
     */
    private boolean refreshNeeded;
    /**
     * Refresh item whose action view is expanded as a progress spinner; null when the menu was
     * built without it or has not been built yet.
     */
    private MenuItem refreshMenuItem;

    private AudioCacheApi serviceHandle;
    /**
     * Ringtone request awaiting a permission answer: the code is 1 for ringtone, 2 for
     * notification and 3 for alarm, and the index is the playlist row. Both are -1 when nothing is
     * pending, and each path that ends a request resets the two together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private int toolbarColor;
    /**
     * -1 means not looked up yet; onCreate fills it once through AppNameUtils, and share texts use
     * the app name as a fallback.
     */
    int appNameResId = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Main components
    private SeekBar seekBar;
    /**
     * Views are found lazily on first use and cached. onStop clears titleView and seekBar so the
     * next start looks them up again, and playTrack clears titleView so refreshPlayback rewrites
     * the title.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created on the first showToast call and reused, so a new message replaces the text of the
     * toast on screen instead of queuing another one.
     */
    private Toast toast = null;

    // These colors are initialized in applyTheme()
    private int primaryColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Created with the activity, so it posts onto the looper of the thread that constructs the
     * activity; dialog changes that follow a metadata result are posted through it.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    /**
     * The running fetch for dialog 3, kept so the dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Stream URL that isNewBadUrl refuses: a live stream whose uri equals it is not fetched again.
     * It is volatile, so a write on one thread is seen by reads on others, and it survives
     * recreation in the instance state.
     */
    volatile String lastBadUrl;

    /**
     * serviceBound turns true in onServiceConnected; bindRequested turns true when bindService is
     * called, so onStart does not bind a second time before the connection arrives. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Playback service taken from the binder. It is kept after onServiceDisconnected and after
     * onStop, and only onDestroy clears it, so refreshPlayback in onStart may still use the
     * earlier reference until the new connection arrives.
     */
    private AudioService audioService;
    private Playlist playlist;
    /**
     * Cache service reference with its bound flag; cacheTask is the reconciliation task started on
     * each cache connection and cancelled in onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private TrackCacheTask cacheTask;

    /**
     * Flipped on each timer tick, so the current-time label alternates between visible and
     * invisible while playback is paused; stopBlink leaves the label visible.
     */
    private boolean blinkVisible = false;
    /**
     * Runs the blink runnable; started when the service reports Paused and stopped by stopBlink
     * and onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current-time label to the service position and reposts itself every
     * 1000 ms while the service is playing, so the loop ends by itself on pause or stop. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(formatTime(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * Track to auto-play from the launching intent's AutoPlayTrack extra, -1 for none; consumed
     * once, by setupAdapter or onServiceConnected.
     */
    private int autoPlayIndex = -1;

    /**
     * loadRepeatPref yields null only when getPrefs does; otherwise the stored value, or OFF when
     * none was stored, is returned, so the playlist and service modes below serve as fallbacks.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadRepeatPref();
        if (repeat != null) return repeat;

        if (playlist != null) {
            repeat = playlist.repeatMode;
        } else if (audioService != null) {
            repeat = audioService.getRepeatMode();
        } else {
            repeat = Playlist.RepeatMode.OFF;
        }

        return repeat;
    }

    /**
     * Same order as getRepeatMode: stored preference, then the activity playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = loadShufflePref();
        if (shuffle != null) return shuffle;

        if (playlist != null) {
            shuffle = playlist.shuffleMode;
        } else if (audioService != null) {
            shuffle = audioService.getShuffleMode();
        } else {
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffle;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * An expandable list is refreshed on restart from what the playlist manager last reported:
     * EXPANDED runs the expansion again, SAVED reloads the saved file within the age limit, and
     * any other status leaves the list unchanged.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio624357_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist if it is at most one day old
                int ONE_DAY = 24 * 60 * 60 * 1000;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, well inside int range, and it is widened
                // to long for loadPlaylist.
                loadPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    public void onPause() {
        // The first visible row is written to preferences on every pause, so restoreScroll can
        // return to it.
        super.onPause();
        saveScroll();

        // Reset this every time because it is not being stored in savedInstanceState
        retainedInstance = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Exactly one of play and pause stays visible. The argument is ANDed with
     * isServicePlayingPlaylist, so a service playing another list shows Play here: true with a
     * foreign list gives play VISIBLE and pause GONE.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // These keys are read back in onCreate, not in onRestoreInstanceState. The scroll offset
        // is taken from the live view and stored only while the info dialog shows; otherwise no
        // offset is stored and onCreate reads 0.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the two managed dialogs: id 2 shows the track info view and id 3 is the spinner shown
     * while metadata loads. Their contents are filled later by onPrepareDialog, which runs before
     * each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        ProgressDialog dialog;
        switch(id) {
            case 2:
                // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up child
                // views in it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear the flag, so a later instance save
                                // does not record the dialog as open.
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

            case 3:
                // Loading track info
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog discards the spinner instead of only hiding it, so the next
                        // showDialog(3) builds it again and onPrepareDialog starts a fresh fetch.
                        // Nothing happens when no task is running.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For id 2 it copies the trackInfo fields into the view, showing each heading, line and text
     * only when its value is non-empty. For id 3 it starts the fetch that matches pendingItem's
     * kind, and with no pending item the spinner is dismissed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, listener and description sections repeat one pattern:
                // non-empty text makes its heading, divider line and text visible; null or empty
                // text hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == 3) {
            // Copied to a final local because the runnables posted below read it after pendingItem
            // may have been cleared.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream URL equal to lastBadUrl is not fetched again. The dialog then shows
                    // only the title and description, through LoadResult.empty().
                    if (isNewBadUrl(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.LoadListener listener = new Audio624357LoadListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, LoadResult.empty());
                    return;
                }

                pendingItem = item;
                // This listener serves both asset and remote tasks.
                TrackInfoListener listener = new Audio624357TrackInfoListener(this, item);

                // Bundled assets are opened from the APK with AssetManager.openFd; any other item
                // falls through to the remote task with its uri.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    metadataTask = task;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder. For example, folder
                        // "music" and url "a.mp3" give "music/a.mp3", while a null or empty folder,
                        // or no playlist yet, uses the url alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            // Show what is known about the track without the file's metadata
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteMetadataTask task = new RemoteMetadataTask(listener);
                metadataTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // No pending item: posting removeDialog lets onPrepareDialog return before the spinner
            // is torn down.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing maxAgeMilli as the
     * age limit it applies; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilli) {
        Intent intent = new Intent("com.cymelin.alghayte.Audio624357.PlaylistManager.action.LOAD", null, this,
                Audio624357_PlaylistManager.class);
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", "Audio624357_playlist.json");
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilli);
        startService(intent);
    }

    /**
     * Last step before a sound is set: request codes 1, 2 and 3 mean ringtone, notification and
     * alarm. With storage already granted setRingtone runs at once; otherwise the system answers
     * in onRequestPermissionsResult, which reads the stored pendingTrackIndex.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK asks the system with pendingRequestCode; Cancel, back
                // or a dismiss drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio624357.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio624357.this.pendingRequestCode = -1;
                                        Audio624357.this.pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio624357.this.pendingRequestCode = -1;
                                Audio624357.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch(requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; a dismiss without a button
     * goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Ends a track info request with a fetched or empty result. The fetch state is cleared at
     * once, then the swap from spinner to info dialog is posted to the handler so removeDialog and
     * showDialog run on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * A non-empty result adds the song title and a listener summary; null or LoadResult.empty(),
     * compared by reference, keeps the plain title. Example: item title Radio with song title Live
     * Hour gives Radio, two line separators, then Live Hour. A nonzero streamStatus reads as
     * online. Artist, album and year are reset to empty in every case.
     */
    private void fillTrackInfo(AudioItem item, LoadResult result) {
        String shoutcastText = "";
        if (result != null && result != LoadResult.empty()) {
            String newLine = System.getProperty("line.separator");

            // get track name
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // get listener info
            shoutcastText = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * SHUFFLE only retints the current drawable with the primary color; SEQUENTIAL or any other
     * mode reloads the shuffle icon and tints it with the dimmed inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch(mode) {
                case SHUFFLE: {
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL:
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Applies the mode to the activity list and then to the service's list. The activity list is
     * shuffled first, and the service list is reshuffled only when its order now differs from the
     * activity list or there is no activity list, so one list object held by both is not shuffled
     * twice. The mode name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = false;
                if (playlist != null) {
                    if (!audioServicePlaylist.hasSameOrder(playlist)) reshuffle = true;
                } else {
                    reshuffle = true;
                }

                if (reshuffle) audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                editor.commit();
            }
        }

        // Menu selections pass null and get no toast; the indicator button passes the on or off
        // message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK show the repeat or repeat-one icon with the primary tint; OFF or
     * any other value shows the repeat icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch(mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Same flow as setShuffleMode without any reordering: service, activity list, indicator, then
     * REPEAT_MODE in preferences and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Resynchronizes the control bar with the service. When the service plays this list it enables
     * seeking, copies duration, position and title, starts progressUpdater if playing and installs
     * the seek listener; otherwise it disables and zeroes the bar, shows no_track and redraws the
     * rows.
     */
    private void refreshPlayback() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        int duration;
        String timeText;
        int progress;
        if (audioService != null && isServicePlayingPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when the view has not been found yet, nothing was
                // shown, or no_track is showing, so a title or error already on screen stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                progress = audioService.getPosition();
                // -1 means the service has no position; the bar and label then show zero.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    timeText = TimeFormatter.format(progress);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }

                setCurrentTime(timeText);
                duration = audioService.getDuration();
                if (duration != -1) {
                    timeText = TimeFormatter.format(duration);
                } else {
                    timeText = "0:00";
                }
                setTotalTime(timeText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only while the service still plays this
                    // list; setProgress calls from this class arrive with fromUser false.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(formatTime(progress));
                        }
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
            // Blinking stops so the zeroed time stays visible.
            stopBlink();

            // Relies on recyclerView having been set in onCreate.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * If the menu item does not exist yet, progressStartPending stays true, and onCreateOptionsMenu()
     * starts the spinner once the item is created.
     */
    private void showRefreshMenu() {
        progressStartPending = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
    }

    /**
     * Clears progressStartPending too, so a menu rebuilt later does not start the spinner again.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStartPending = false;
    }

    /**
     * Builds the text for sharing one track. Example: title Song, album A, no artist, year 1999
     * gives Song (A, 1999); a shareable link appends a space and the uri. With no title, the bare
     * uri is used even when it is not a shareable link.
     */
    private String getListeningText(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                trackDescription = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    trackDescription += " (";
                    if (hasAlbum) {
                        trackDescription += album;
                        if (hasArtist) trackDescription += ", " + artist;
                        if (hasYear) trackDescription += ", " + year;
                    } else if (hasArtist) {
                        trackDescription += artist;
                        if (hasYear) trackDescription += ", " + year;
                    } else if (hasYear) {
                        trackDescription += year;
                    }
                    trackDescription += ")";
                }

                if (audioItem.isShareableLink()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }

                    trackDescription += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                trackDescription = audioItem.uri;
            }
        }

        // The text is wrapped in the listening_to string; an empty one stays empty.
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks for
     * the file in the service's cache directory.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Thin wrapper so runnables and receivers format positions through TimeFormatter.
     */
    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the new list to the service and tries to keep the service's current track. It
        // returns early when the service holds another object that is not the same list as
        // newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (serviceList != playlist) {
                    // The index is carried over only when the service holds another object for
                    // the same list.
                    if (!serviceList.isSamePlaylist(newPlaylist)) return;

                    // The service's own index counts only while it still points at the service's
                    // current item; otherwise that item is searched in the new list, first as an
                    // item and then by uri. Example: service index 2 whose item now sits at 4 in
                    // the new list yields 4.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range keeps the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Set state before handing the playlist to the service
                newPlaylist.playerState = audioService.getState();
            }

            // resumePosition is reset with every new list, so an older position is not resumed.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * These overrides configure AndromoActivity for a top-level screen with a toolbar and no
     * custom window color.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio624357_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parents and grandparents
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper.
        return helper.checkParentReachable(this, "material");
    }

    /**
     * Left empty, so leaving the screen with Home triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Yields audio_event, the lowercased type name with a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the screen in a fixed order: inflate the control bar, wire its buttons, set up the
     * list, restore saved state, read the launch intent, choose how the playlist is obtained, then
     * apply colors. Saved state comes before the playlist step because showingTrackInfo and the
     * loading flag choose the age limit.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio624357_activity_title);

        // --- Music player bar
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout gives its root, so lookups by that id
            // still find it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // Hides the stub when inflation yields nothing.
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // Play
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        // Next
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        // Shuffle mode
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) indicator.setOnClickListener(this);

        // Repeat mode
        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) indicator.setOnClickListener(this);
        // --- Music player bar

        // --- Content view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, which lets it skip relayout of
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // --- Content view

        if (appNameResId == -1) appNameResId = AppNameUtils.getAppNameResId(this);

        // Get saved state first
        boolean loadingTrackInfo = false;
        // A restored pendingItem means a metadata fetch was running; managed dialog 3 is shown
        // again by the platform, and its onPrepareDialog starts the fetch anew.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) loadingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status is shown at once; otherwise the title stays as laid out until
            // playback updates it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launcher gave no track to auto-play.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // The manager is already loading or expanding, so no new request is sent here; its
        // broadcast delivers the list.
        if (Audio624357_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only on first creation
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio624357_track_types, R.array.Audio624357_track_files);
                refreshNeeded = playlistExpandable;
            }

            // While expanding, the spinner is requested; progressStartPending keeps the request
            // until the menu exists.
            if (Audio624357_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio624357_track_types, R.array.Audio624357_track_files);
            if (playlistExpandable) {
                // Force refresh if available
                refreshNeeded = true;

                // Attempt to load existing playlist if available; reload immediately while track info is involved
                long maxAge = (!showingTrackInfo && !loadingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                // The age limit is one day, 86,400,000 ms, normally. It is 0 while the track info
                // dialog is showing or loading, which turns the age check off.
                loadPlaylist(maxAge);
            } else {
                // Not expandable: the list is built in place from the four resource arrays with
                // the stored modes, and the adapter is attached at once without the playlist
                // manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio624357/playlist_1072162_841869_624357";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio624357_track_files, R.array.Audio624357_track_titles, R.array.Audio624357_track_descriptions, R.array.Audio624357_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                setupAdapter();
            }
        }

        // Set the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad area.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keep track of orientation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // -1 asks applyTheme to take colors from the toolbar theme; onToolbarSwatchReady may apply
        // them again with swatch colors.
        applyTheme(-1);
    }

    /**
     * Retries the content ad load when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Share appears as an action when there is room. The refresh item stays only when
     * refreshNeeded is set, and a spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Create the menu from the XML resource
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show share menu option
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Start progress spinner when needed
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Expands the action view now that the item exists.
            if (progressStartPending) showRefreshMenu();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Binds the playback and cache services once per start and registers the three receivers.
     * refreshPlayback runs immediately with whatever service reference is left from before;
     * onServiceConnected calls it again once the binding completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start the service for this type
        if (!serviceBound && !bindRequested) {
            // Both bindings hang on the same flags, so the cache service is bound and unbound
            // together with the playback service.
            bindRequested = true;
            Intent serviceIntent = new Intent("com.cymelin.alghayte.audio.action.START", null, this, AudioService.class);
            // The same player type 0 is sent by the play button and by the download-then-play
            // intent.
            serviceIntent.putExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error.
            IntentFilter filter = new IntentFilter("com.cymelin.alghayte.broadcast.STATE_CHANGED");
            filter.addAction("com.cymelin.alghayte.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cymelin.alghayte.broadcast.POSITION_CHANGED");
            filter.addAction("com.cymelin.alghayte.broadcast.TRACK_CHANGED");
            filter.addAction("com.cymelin.alghayte.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Ringtone outcomes from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.cymelin.alghayte.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cymelin.alghayte.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager outcomes: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.cymelin.alghayte.Audio624357.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelin.alghayte.Audio624357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelin.alghayte.Audio624357.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelin.alghayte.Audio624357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelin.alghayte.Audio624357.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayback();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache task, unbinds both services, unregisters receivers, drops cached views and
     * collapses the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio624357_PlaylistManager.isSavingOrExpanding(this)) {
                // The current list reaches the manager through its static current playlist.
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            // Cancelling keeps the task from redrawing rows after the activity has stopped.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // We must unbind to get a new onServiceConnected() call upon resuming
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            // Flags are cleared so the next onStart binds again.
            cacheBound = false;
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these forces fresh lookups after a restart.
        titleView = null;
        seekBar = null;

        // Collapsing the spinner also clears progressStartPending.
        hideRefreshMenu();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata fetch and drops the pending item and service reference before
        // the base class tears down.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        // Stops blinking so the timer no longer touches the label.
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Share builds its text from the service's now-playing text and shareable link, else from the
     * activity's current row, else from the app name. Refresh saves the scroll and expands again.
     * The shuffle items leave handled false, so after the mode changes the base class also
     * receives them; repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared.
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, text);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareableLink()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getListeningText(playlist.getCurrentItem());
                }

                // Empty text falls back to listening_to with the app name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameUtils.getAppName(this, appNameResId));
                }

                // Share item
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.refresh:
                saveScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track: {
                // Shows the no_current_track message in every case.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                // Both submenu items share this branch; the item id picks the mode.
                Playlist.ShuffleMode mode = (id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
                setShuffleMode(mode, null);
                break;

            case R.id.repeat_mode_off:
                // Don't allow changing playlist modes when list is empty
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                // Don't allow changing playlist modes when list is empty
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                // Don't allow changing playlist modes when list is empty
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop: {
                if (audioService != null) {
                    // Stop goes through startService with the service's own stop action and class.
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }

                handled = true;
                break;
            }
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * Each time the menu is shown, checks the submenu item that matches the stored shuffle mode
     * and the one that matches the repeat mode; any repeat value other than ONE_TRACK or
     * ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check playlist mode item
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        // Check repeat mode item
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }

                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * statusText is set before the view lookup, so the text is saved even when the view is not
     * inflated yet.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * accentColor -1 derives the primary color from the toolbar theme's foreground; any other
     * value is used directly. The inactive color starts equal to primary and is dimmed when a
     * toolbar theme exists. Buttons and time labels take the primary color, the shuffle and repeat
     * indicators the inactive one.
     */
    private void applyTheme(int accentColor) {
        if (accentColor == -1) {
            int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
            }
        } else {
            primaryColor = accentColor;
        }

        inactiveColor = primaryColor;

        // Adjust inactive color for secondary color tint
        int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), primaryColor);
        }

        // Apply color tint
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(primaryColor);

        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(primaryColor);
    }

    /**
     * -1 for the primary swatch leaves the bar background unchanged; the secondary swatch,
     * possibly -1, goes to applyTheme, which then falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int themePrimaryColor, int toolbarSecondaryColor) {
        if (themePrimaryColor != -1) {
            toolbarColor = themePrimaryColor;

            // --- Music player bar
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }

        applyTheme(toolbarSecondaryColor);
    }

    /**
     * Used when the app may not write system settings. OK opens the system screen for this package
     * with request code 50, and onActivityResult continues with the storage step; Cancel or a
     * dismiss drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch the permission manager for us
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.cymelin.alghayte"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio624357.this.pendingRequestCode = -1;
                                Audio624357.this.pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio624357.this.pendingRequestCode = -1;
                        Audio624357.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Asks the manager to save the list to the JSON file; the list itself is handed over through
     * the static setter before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cymelin.alghayte.Audio624357.PlaylistManager.action.SAVE", null, this,
                Audio624357_PlaylistManager.class);
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", "Audio624357_playlist.json");
        Audio624357_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Maps codes 1, 2 and 3 to ringtone, notification and alarm and acts only when the first
     * result is granted; an empty result array means the request was cancelled. The pending values
     * are cleared afterwards for every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 returns from the write-settings screen: if writing is now allowed and a request is
     * pending, the storage permission step follows; otherwise the request is dropped. Every result
     * also reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                // Returned from the write settings screen
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before Android M writing settings needs no runtime grant, so this reports true.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return true;

        // Do we have permission to set ringtones?
        return Settings.System.canWrite(this);
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid row, a non-stream item, and
     * telephony for the ringtone type; each failure shows a toast and stops. The work runs in
     * SetRingtoneService, which receives the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Storage card must be mounted to set ringtone
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds can still be set on wifi-only devices
        if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.cymelin.alghayte.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.cymelin.alghayte.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.cymelin.alghayte.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no telephony.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Callers in this class pass only the three RingtoneManager types; anything else throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Starts a full expansion in the manager service. A fresh list seeded with the path and the
     * stored modes becomes the manager's current playlist, and the intent names the four resource
     * arrays and the file to save to afterwards. The spinner starts at once; PLAYLIST_EXPANDED or
     * an expansion error stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cymelin.alghayte.Audio624357.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio624357_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio624357/playlist_1072162_841869_624357";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio624357_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILES_RES_ID", R.array.Audio624357_track_files);
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio624357_track_titles);
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio624357_track_descriptions);
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio624357_track_types);
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", "Audio624357_playlist.json");
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshMenu();
    }

    /**
     * Stores the first fully visible row, 0 when none is, together with the list's player state
     * and current index. These go to the activity's private preferences, a separate file from
     * getPrefs.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns OFF when nothing is stored; a stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeat = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeat;
    }

    /**
     * Same as loadRepeatPref for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffle = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffle;
    }

    /**
     * True only when both lists exist and isSamePlaylist matches the service's list with the
     * activity's; most controls check this before acting on the service.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on the first call and later swaps its playlist, then restores the
     * scroll. With a list and a service present it may start playback: autoPlayIndex first, else
     * track 0 when pendingAutoPlay is set, and only if the service is stopped or paused on a
     * different list.
     */
    private void setupAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio624357));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreScroll();

        if (playlist == null || audioService == null) return;

        if (autoPlayIndex >= 0) {
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                playTrack(autoPlayIndex);
            }
            // The index is consumed even when nothing plays. Example: autoPlayIndex 3 while the
            // service is paused on this same list plays nothing and resets it to -1.
            autoPlayIndex = -1;
        } else if (!pendingAutoPlay) {
            // Nothing pending: returns early without touching pendingAutoPlay.
            return;
        } else {
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                playTrack(0);
            }
        }

        pendingAutoPlay = false;
    }

    /**
     * Scrolls to the row saved by saveScroll, or to the top when none was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Does nothing until the time label has been looked up.
     */
    private void stopBlink() {
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False for a null url or one equal to lastBadUrl; while lastBadUrl is null every non-null url
     * passes.
     */
    private boolean isNewBadUrl(String url) {
        if (url != null && !url.equals(lastBadUrl)) {
            return true;
        }

        return false;
    }

    /**
     * Named preference file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.cymelin.alghayte.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Each item's id is the row position and its group is the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. Example: long-pressing row 5 adds items with id 5. Ringtone
     * also needs telephony, and a null item gets the generic header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) return;

        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Return if base group item was selected
        int trackIndex = item.getItemId();
        if (trackIndex == -1) return super.onContextItemSelected(item);

        // Groups 1 to 4 and 6 come from onCreateItemContextMenu(). Groups 11 to 19 act on the row's
        // track through the playback and cache services.
        int menuGroup = item.getGroupId();
        Intent intent = null;
        switch (menuGroup) {
            // Showing dialog 3 makes onPrepareDialog start the fetch for pendingItem.
            case 6: {
                // Track info
                if (playlist == null) break;

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) break;
                pendingItem = audioItem;
                showDialog(3);

                break;
            }

            // Ringtone, notification and alarm first need permission to write settings, then
            // storage; both paths end in setRingtone with the same code.
            case 1:
                // Ringtone
                if (!ringtoneEnabled) break;

                if (canWriteSettings()) {
                    requestStoragePermission(1, trackIndex);
                } else {
                    requestWriteSettingsPermission(1, trackIndex);
                }

                break;

            case 2:
                // Notification sound
                if (!notificationEnabled) break;

                if (canWriteSettings()) {
                    requestStoragePermission(2, trackIndex);
                } else {
                    requestWriteSettingsPermission(2, trackIndex);
                }

                break;

            case 3:
                // Alarm sound
                if (!alarmEnabled) break;

                if (canWriteSettings()) {
                    requestStoragePermission(3, trackIndex);
                } else {
                    requestWriteSettingsPermission(3, trackIndex);
                }

                break;

            // Same text rules as getListeningText, falling back to the app name.
            case 4: {
                // Share
                if (!shareEnabled) break;

                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    break;
                }

                String shareText = getListeningText(audioItem);
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameUtils.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                break;
            }

            // Both groups play the row's track.
            case 14:
            case 15: {
                // Play
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Acts only on the row that is the service's current track in this list; resuming is
            // turned off and the pause action is started at the end.
            case 16: {
                // Pause
                if (audioService == null) break;

                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setShouldResume(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }

                break;
            }

            // Same check as pause, but starts the stop action.
            case 17: {
                // Stop
                if (audioService == null) {
                    break;
                }

                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setShouldResume(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;
            }

            // Downloads the track and lets the cache service start it afterwards. The PLAY intent
            // is wrapped in a PendingIntent, and a second PendingIntent carries a LOAD intent for
            // the saved list. Separate request codes from IdGenerator keep the two PendingIntents
            // distinct.
            case 11: {
                // Download, then play when ready
                if (playlist == null) break;

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;

                int requestCode = IdGenerator.nextRequestCode();
                String title = audioItem.title;
                Intent playIntent = new Intent("com.cymelin.alghayte.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.cymelin.alghayte.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);
                playIntent.putExtra("com.cymelin.alghayte.extra.PLAYLIST_ID", playlist.id);
                playIntent.putExtra("com.cymelin.alghayte.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio624357_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.cymelin.alghayte.extra.TITLE", title);
                }

                Intent loadIntent = Audio624357_PlaylistManager.createLoadIntent(this, "Audio624357_playlist.json");
                playIntent.putExtra("com.cymelin.alghayte.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.nextRequestCode(), loadIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                // Without a PendingIntent no download starts.
                if (autoplayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }

                // A bound cache service takes the call directly; otherwise the same request goes
                // out as a DOWNLOAD intent.
                if (cacheService != null) {
                    cacheService.download(audioItem.uri, false, true, autoplayIntent);
                } else {
                    Intent downloadIntent = new Intent("com.cymelin.alghayte.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.cymelin.alghayte.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.cymelin.alghayte.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.cymelin.alghayte.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(downloadIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // For the service's current track: resume is reset, playback seeks to 0 and stored
            // progress is zeroed. For any other row only the stored progress is zeroed, which
            // needs the cache service. Rows are redrawn when something changed.
            case 18: {
                // Play from beginning
                boolean refresh = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setShouldResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        refresh = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            refresh = true;
                        }
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }

                break;
            }

            // Same eligibility as group 11 but without autoplay; when the cache service is unbound
            // the DOWNLOAD intent is started at the end.
            case 12: {
                // Download
                if (playlist == null) break;

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;

                if (cacheService == null) {
                    intent = new Intent("com.cymelin.alghayte.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.cymelin.alghayte.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.cymelin.alghayte.extra.AUTOPLAY", false);
                } else {
                    cacheService.downloadFile(audioItem.uri);
                }

                break;
            }

            // Needs a bound cache service; nothing is sent otherwise.
            case 13: {
                // Cancel download
                if (playlist == null || cacheService == null) break;

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) break;

                cacheService.cancelDownload(audioItem.uri);

                break;
            }

            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is unbound.
            case 19: {
                // Delete
                if (playlist == null) break;

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) break;

                if (cacheService == null) {
                    intent = new Intent("com.cymelin.alghayte.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.cymelin.alghayte.extra.FROM_URI", audioItem.uri);
                } else {
                    cacheService.deleteCachedFile(audioItem.uri);
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Intents built by pause, stop, or by download and delete without a bound cache service
        // are started here; every handled group returns true.
        if (intent != null) startService(intent);
        return true;
    }

    /**
     * Row taps play the tapped position; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Play hands this list to the service and plays its current index, or 0 without a list.
     * Previous and next go to the service while it plays this list; otherwise they only move the
     * list's own index and redraw rows. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to
     * ALL_TRACKS to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        Intent serviceIntent = null;

        switch (view.getId()) {
            case R.id.play:
                if (audioService == null) break;

                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.cymelin.alghayte.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                serviceIntent.putExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);

                getEventName();
                getActivityTitleForAnalytics();

                break;

            case R.id.pause:
                if (audioService == null) break;

                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                break;

            case R.id.stop:
                if (audioService == null) break;

                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                break;

            case R.id.prev: {
                if (isServicePlayingPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            }

            case R.id.next: {
                if (isServicePlayingPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            }

            case R.id.indicator_shuffle:
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;

            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeat = getRepeatMode();
                switch(repeat) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }

                break;
            }
        }

        if (serviceIntent != null) {
            startService(serviceIntent);
        }
    }

    /**
     * Both time setters look their view up once and ignore a missing view.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The index is set before the item lookup, so it moves even when the adapter has no item
     * there. The service gets the list, a zeroed resume state and a PLAY intent; titleView is
     * cleared so refreshPlayback rewrites the title. Without a binding the same intent is used to
     * bind, and onServiceConnected refreshes.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (audioItem == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setShouldResume(false);

            // Start playing now as well
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cymelin.alghayte.extra.TRACK_INDEX", position);
            startService(intent);

            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayback();
            }
        }
    }

    /**
     * Connection for the playback service, bound in onStart and playTrack and unbound in onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // On each connection: take the service instance, refresh the bar, blink when paused on
        // this list, then share the playlist. An empty service gets this list; a service holding
        // the same list gives its object to the activity and adapter, so both work on one list. A
        // pending auto-play runs next, then the indicators update.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlayback();

            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    // Pass the newly loaded playlist over
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setShouldResume(false);
                } else {
                    if (playlist.isSamePlaylist(existingPlaylist)) {
                        playlist = existingPlaylist;

                        audioService.resumePosition = 0;
                        audioService.setShouldResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(existingPlaylist);
                    }
                }

                // autoPlayIndex wins over pendingAutoPlay. Either way it is consumed once here.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag changes; audioService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connection the cache service is set to its shared file and mergeAndDelete is called
        // with this screen's own file name, then a new TrackCacheTask reconciles the cache states.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio624357_cache.dat");

            cacheTask = new TrackCacheTask();
            cacheTask.activity = Audio624357.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceHandle = null;
        }
    };

    /**
     * Background pass over the playlist that brings each cached item's flag and state in line with
     * files on disk and with the playback service. The activity field must be set before execute.
     * doInBackground returns whether anything changed, and onPostExecute redraws rows only then.
     */
    final class TrackCacheTask extends AsyncTask {
        Audio624357 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioItem audioItem;
            CacheItem cacheItem;
            boolean changed = false;

            // No playlist or cache service: reports no change.
            if (activity.playlist == null || activity.cacheService == null) {
                return changed;
            }

            // A cached file counts as present only when caching is allowed and the file exists.
            // Queued downloads start only while downloads are allowed.
            boolean cacheAllowed = NetworkUtils.isCacheAllowed();
            boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
            if (activity.audioService != null) {
                // Compare the cache states with the service's current item
                boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem mediaItem = (isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
                String mediaUrl;
                boolean isCurrentItem;
                CacheItem.CacheState state;
                for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                    audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) continue;

                    mediaUrl = audioItem.uri;
                    isCurrentItem = audioItem.isSameAs(mediaItem);
                    if (activity.cacheService.isAvailable(mediaUrl)) {
                        cacheItem = activity.cacheService.getItem(mediaUrl);
                        // A saved item whose file is gone, or with caching not allowed, loses its
                        // flag; a DOWNLOADED item gains the flag when its file exists and
                        // otherwise returns to NONE.
                        if (cacheItem.saved) {
                            boolean exists = (cacheAllowed && activity.cachedFileExists(cacheItem.fileName));
                            if (!exists) {
                                activity.cacheService.setItemFlag(mediaUrl, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean exists = (cacheAllowed && activity.cachedFileExists(cacheItem.fileName));
                            if (exists) {
                                activity.cacheService.setItemFlag(mediaUrl, true);
                            } else {
                                activity.cacheService.setItemStatus(mediaUrl, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }

                        state = cacheItem.state;
                        // Queued items start downloading only while downloads are allowed and the
                        // item is downloadable and not a live stream; a PLAYING or STREAMING state
                        // left on an item the service is not playing becomes STOPPED.
                        if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                activity.cacheService.downloadFile(audioItem.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            if (!isCurrent || !isCurrentItem) {
                                activity.cacheService.setItemStatus(mediaUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The service's current item gets STREAMING or PLAYING while playing and
                    // PAUSED while paused; other states leave it unchanged.
                    if (isCurrent && isCurrentItem) {
                        state = null;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                state = CacheItem.CacheState.STREAMING;
                            } else {
                                state = CacheItem.CacheState.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            state = CacheItem.CacheState.PAUSED;
                        }

                        if (state != null) {
                            activity.cacheService.setItemStatus(mediaUrl, state);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a service only the file checks run; items that need no change skip ahead
                // without setting changed.
                String mediaUrl;
                for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                    audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) continue;

                    mediaUrl = audioItem.uri;
                    if (activity.cacheService.isAvailable(mediaUrl)) {
                        cacheItem = activity.cacheService.getItem(mediaUrl);
                        if (cacheItem.saved) {
                            boolean exists = (cacheAllowed && activity.cachedFileExists(cacheItem.fileName));
                            if (!exists) {
                                activity.cacheService.setItemFlag(mediaUrl, false);
                            } else {
                                continue;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean exists = (cacheAllowed && activity.cachedFileExists(cacheItem.fileName));
                            if (exists) {
                                activity.cacheService.setItemFlag(mediaUrl, true);
                            } else {
                                activity.cacheService.setItemStatus(mediaUrl, CacheItem.CacheState.NONE);
                            }
                        } else {
                            continue;
                        }

                        changed = true;
                    }
                }
            }

            return changed;
        }

        /**
         * Nothing to undo on cancel.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean returned by doInBackground.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each broadcast is ignored while the service plays a different list. STATE_CHANGED updates
     * the controls per state and redraws the rows, POSITION_CHANGED moves the bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title and ERROR shows its message; TRACK_CHANGED leads to
     * no action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) return;

            if ("com.cymelin.alghayte.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.cymelin.alghayte.extra.STATE");
                intent.getIntExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing resets the bar to zero and shows Pause before playback begins.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlayback();

                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused shows Play and makes the time label blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) blinkTimer.start();
                        break;

                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        // Switch to Play button as soon as possible
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // A title or error text is cleared, but no_track stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.cymelin.alghayte.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.cymelin.alghayte.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            } else if ("com.cymelin.alghayte.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.cymelin.alghayte.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; after the player has stopped, leftover text is
                // cleared unless no_track is already showing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // If track was completed and the player is done then reset
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if (!"com.cymelin.alghayte.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cymelin.alghayte.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.cymelin.alghayte.extra.ERROR_MESSAGE");
                if (error != null) setTrackTitle(error);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cymelin.alghayte.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cymelin.alghayte.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's current list with the stored
     * modes, sync it to the service and update the adapter and indicators. sameAsService is
     * computed before the list is replaced, so it compares the service with the old list.
     * NOT_LOADED starts an expansion, an ERROR with ERROR_EXPANDING stops the spinner, and SAVED
     * is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cymelin.alghayte.Audio624357.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameAsService = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist audioPlaylist = Audio624357_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is sent straight back to the manager to be saved.
                    savePlaylist();

                    // The service takes the new list only if it had none or was playing the
                    // previous one.
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlayback();

                    // Update the blinking timer if the player is paused
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            } else if ("com.cymelin.alghayte.Audio624357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so expand it
                expandPlaylist();

            } else if ("com.cymelin.alghayte.Audio624357.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsService = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist audioPlaylist = Audio624357_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner stops whether or not a list came back.
                hideRefreshMenu();
            } else if (!"com.cymelin.alghayte.Audio624357.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cymelin.alghayte.Audio624357.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.cymelin.alghayte.PlaylistManager.extra.STATUS");
                // A missing status leaves the screen unchanged; a status name that matches no
                // PlaylistStatus makes valueOf throw.
                if (error == null) return;

                PlaylistStatus status = PlaylistStatus.valueOf(error);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
