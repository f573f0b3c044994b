/*
 * Shows a list of audio tracks with player controls and turns taps into commands for a bound
 * AudioService, which does the playing. It binds a second service, AudioCacheService, to keep each
 * track's download and cache state in step with the files and the player. The playlist is built
 * from resources in onCreate, or it comes from the Audio624350_PlaylistManager service through
 * load, expand and save requests. Those results come back as local broadcasts, as do player state
 * changes and ringtone results, and the receivers update the shared playlist, audioService and
 * cacheService fields. onStart binds the services and registers the receivers, and onStop saves,
 * unbinds and unregisters, so all service wiring exists only between the two calls. Per-track
 * context menu actions go through permission steps and dialogs before reaching their services.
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

public class Audio624350 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
  /**
   * Static, so every instance of this activity shares one helper; only isParentReachable uses it.
   */
  private static AndromoActivity.ParentHelper themeHelper = new AndromoActivity.ParentHelper();
  private int toolbarColor;
  /**
   * -1 means the app name resource has not been looked up yet; onCreate fills it once, and the
   * share actions use it for their fallback text when no track text exists.
   */
  int appNameResId = -1;

  // dialog handling
  private int pendingRequestType = -1;
  /**
   * Together with pendingRequestType this holds a set-as-sound request while a permission dialog
   * or the system settings screen is open. The type is 1 for ringtone, 2 for notification and 3
   * for alarm, and -1 in both fields means nothing is pending. Each result, cancel or refusal path
   * puts both back to -1.
   */
  private int pendingTrackIndex = -1;

  /**
   * Read again from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * A single Toast is reused by showToast, so a new message replaces the text of the one on screen
   * instead of queuing behind it.
   */
  private Toast toast = null;
  /**
   * primaryColor and secondaryColor start with a fixed value and are replaced by applyThemeColors,
   * which runs at the end of onCreate and again when the toolbar swatch is ready. The mode
   * indicators use primaryColor for an active mode and secondaryColor for an inactive one.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * serviceBound is true from the player connection callback until a disconnect or onStop.
   * bindingInProgress is set before bindService so onStart and playTrack do not bind twice, and
   * onStop unbinds when either flag is set.
   */
  private boolean serviceBound = false;
  private boolean bindingInProgress = false;
  /**
   * Mirrors the last text given to setTrackTitle, even when the view was missing. It is saved in
   * the instance state, and several paths compare it with the no_track string to decide whether
   * the title may be replaced.
   */
  private String statusText;

  // feature behavior settings
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * These five flags are read by the context menu builder, the context item handler and
   * onCreateOptionsMenu; all start true and nothing here changes them.
   */
  private boolean shareActionEnabled = true;

  /**
   * Each receiver is non-null only between onStart, which creates and registers it, and onStop,
   * which unregisters it and drops it.
   */
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set when cacheConnection connects. Many context actions fall back to sending an intent to
   * AudioCacheService when this is still null.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioService audioService;
  private AudioCacheApi cacheApi;
  /**
   * A new CacheSyncTask starts on every cache connection; onStop cancels it and clears this field.
   */
  private CacheSyncTask cacheTask;

  /**
   * The item whose track info is being fetched. The context handler sets it before showDialog(3),
   * and showTrackInfo, the progress dialog's cancel and onDestroy clear it. It is parcelled under
   * "GettingTrackInfo" so the fetch starts again after the activity is recreated.
   */
  AudioItem pendingItem;
  /**
   * The running metadata fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
   */
  MetadataTask metadataTask;
  /**
   * isNewBadUrl compares a live stream's uri against this value. When they are equal, the stream
   * is not fetched and an empty result is shown instead. The value is kept across restarts under
   * "LastBad7Html".
   */
  volatile String lastBadUrl;

  /**
   * showingTrackInfo and the trackInfo fields below hold what dialog 2 displays. showTrackInfo
   * writes them, onPrepareDialog reads them, and all are saved in onSaveInstanceState and read
   * back in onCreate, so the dialog can be filled again after recreation.
   */
  boolean showingTrackInfo;
  /**
   * The inflated content of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach
   * its child views.
   */
  View trackInfoView;
  /**
   * Vertical scroll of the dialog's scroll view; captured on save and applied again when dialog 2
   * is prepared, and reset to 0 for each new track info.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  private boolean cacheBound;
  /**
   * The visibility the blink runnable applies on its next tick; it flips after each tick, so the
   * first tick after creation hides the time.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that builds the activity, so runnables posted by showTrackInfo and the
   * metadata error paths run on that thread.
   */
  private final Handler handler = new Handler();

  /**
   * Track index from the "AutoPlayTrack" intent extra, or -1 for none. Whichever comes first, the
   * player connection callback or refreshList with a bound service, consumes it and sets it back
   * to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * When true and no autoPlayTrack is set, the first track (index 0) is played once the service
   * and playlist are both ready; onCreate always starts it as false.
   */
  private boolean pendingAutoPlay;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;

  /**
   * Whether the track resources need expansion by the playlist manager. When true, the playlist is
   * loaded or expanded through the manager service, saved in onStop and reloaded in onRestart;
   * when false, onCreate builds it directly from resources. It survives recreation through the
   * saved instance state.
   */
  private boolean playlistExpandable;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist is
   * expandable and is saved with the instance state.
   */
  private boolean needRefreshAction;
  /**
   * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu replays
   * it once refreshMenuItem is found.
   */
  private boolean startProgressWhenReady;
  private MenuItem refreshMenuItem;

  private static boolean enabled = true;

  private LocalBroadcastManager broadcastManager;

  /**
   * Rotation of the default display, read once in onCreate.
   */
  private int displayRotation = -1;

  /**
   * Returns "audio_event", the lowercase type name with a fixed suffix.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  // UI properties
  protected RecyclerView recyclerView;
  /**
   * Used to restore and to save the first fully visible row under "listIndex".
   */
  protected LinearLayoutManager layoutManager;

  /**
   * These views are looked up lazily and cached. onStop clears seekBar and trackTitleView, and
   * playTrack clears trackTitleView, so the next use looks them up again.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;

  // data
  private Playlist playlist;

  /**
   * On connection, the cache service is set to use "audio_cache.dat" and is asked to merge the
   * per-activity "Audio624350_cache.dat" file into it, before a CacheSyncTask starts to align
   * cache states with the playlist. The order matters because the sync reads the cache after the
   * merge.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;

      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio624350_cache.dat");

      cacheTask = new CacheSyncTask();
      // The sync task reads the playlist and both services through this field in doInBackground,
      // so it must be set before execute.
      cacheTask.activity = Audio624350.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // The cache API reference is dropped along with the connection.
      cacheApi = null;
    }
  };

  /**
   * On connection, the playback UI is refreshed and the time starts blinking when the service is
   * paused on this playlist. The local and service playlists are then reconciled, a pending
   * auto-play is started and the mode indicators are redrawn.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      updatePlaybackUi();

      // a paused track makes the current time blink
      if (audioService != null && isPlayingCurrentPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        // check for playlist changes
        Playlist existingPlaylist = audioService.getPlaylist();
        // When the service already holds a non-empty playlist that isSamePlaylist reports as this
        // one, the activity adopts the service's object so both see one current index and state. A
        // different non-empty service playlist is left alone, and a missing or empty one is
        // replaced by ours. In both replacing paths resume is turned off so playback starts from
        // the beginning.
        if (existingPlaylist != null && existingPlaylist.size() != 0) {
          if (playlist.isSamePlaylist(existingPlaylist)) {
            playlist = existingPlaylist;
            audioService.resumePosition = 0;
            audioService.setShouldResume(false);

            // update UI
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(existingPlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setShouldResume(false);
        }

        // autoPlayTrack wins over pendingAutoPlay. Both are cleared after use, so a later
        // refreshList does not start the same track again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        }
        else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }

      // reflect any shuffle and repeat mode change
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * Records the request, then checks WRITE_EXTERNAL_STORAGE. When the permission is missing, the
   * request code passed to requestPermissions is the type itself (1, 2 or 3), and
   * onRequestPermissionsResult finishes the job. When it is already granted, the type is mapped to
   * a RingtoneManager type, setAsSound runs now and the pending fields are cleared.
   */
  private void setAsSoundWithPermission(int ringtoneType, int trackIndex) {
    pendingRequestType = ringtoneType;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
          PackageManager.PERMISSION_GRANTED) {
      // explain to the user why it's needed
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // showConfirmDialog sends both OK and Cancel to this one listener. OK asks for the
        // permission with pendingRequestType as the request code, and any other button drops the
        // pending request.
        DialogInterface.OnClickListener listener =
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(
                    Audio624350.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestType);
                  break;
                default:
                  pendingRequestType = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          };
        // Back or a touch outside the dialog also drops the pending request.
        DialogInterface.OnCancelListener cancelListener =
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestType = -1;
              pendingTrackIndex = -1;
            }
          };

        showConfirmDialog(getString(R.string.file_save_permission_request),
          listener, cancelListener);
      }
      else {
        ActivityCompat.requestPermissions(
          this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          ringtoneType);
      }
    }
    else {
      // For example, type 2 becomes RingtoneManager.TYPE_NOTIFICATION; any value other than 1, 2
      // or 3 does nothing, but the pending fields are still cleared.
      switch (ringtoneType) {
        case 1:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load "Audio624350_playlist.json" if it is no older than
   * maxAge milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast, and the latter makes the receiver expand the playlist instead.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.cymelin.alghayte.Audio624350.PlaylistManager.action.LOAD", null, this,
        Audio624350_PlaylistManager.class);
    intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", "Audio624350_playlist.json");
    intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Checks in this order: external storage mounted, a playlist present, a valid index, not a live
   * stream, and phone telephony when a ringtone is asked for. Each failed check shows its own
   * toast. When all pass, SetRingtoneService gets the item, the playlist folder and the
   * RingtoneManager type, and its result is broadcast to SetRingtoneReceiver.
   */
  private void setAsSound(int trackIndex, int ringtoneType) {
    // make sure external storage is mounted
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item =
          (playlist.isValidIndex(trackIndex) ?
          playlist.getItem(trackIndex) :
          null);

        if (item != null) {
          // live streams can't be set as ringtones
          if (item.type.isLiveStream()) {
            Toast.makeText(
              this,
              getString(R.string.unable_to_set_live_stream,
              getRingtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
          }
          else if (!hasPhoneTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            // without phone functionality a ringtone makes no sense
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          }
          else {
            // all other errors will be picked up by the service and sent to us via broadcast
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.cymelin.alghayte.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.cymelin.alghayte.SetRingtoneService.AUDIO_FOLDER",
              playlist.folder);
            intent.putExtra("com.cymelin.alghayte.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage,
        getRingtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
    }
  }

  /**
   * True only when the external storage state equals MEDIA_MOUNTED; for example, a read-only mount
   * gives false.
   */
  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return (Environment.MEDIA_MOUNTED.equals(state));
  }

  /**
   * Maps the three RingtoneManager types to their localized names for the toast messages; any
   * other value throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String typeName = "";
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return typeName;
  }

  /**
   * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted with
   * primaryColor. OFF and any other value show the plain icon with secondaryColor. Nothing happens
   * when the indicator view is not in the layout.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (repeatMode) {
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
          indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The new mode goes to the service and to the local playlist, then to the indicator. It is
   * stored under "REPEAT_MODE", which getRepeatMode reads later, so the menu checkmarks and
   * indicator follow the stored value. A null or empty message skips the toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // update
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    // reflect
    updateRepeatIndicator(repeatMode);

    // persist
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously, so the value is on disk before this method returns.
        editor.commit();
      }
    }

    // notify
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * SHUFFLE only changes the tint and keeps whatever icon the button already shows; the other
   * modes reset the icon and dim it with secondaryColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch (shuffleMode) {
        case SHUFFLE:
          indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The local playlist is reshuffled whenever SHUFFLE is chosen. The service playlist gets the new
   * mode too, and it is shuffled only when hasSameOrder reports that its order differs from the
   * local one, or when there is no local playlist. The mode is stored under "PLAYLIST_MODE" for
   * getShuffleMode.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    // update
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
            ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }

    // reflect
    updateShuffleIndicator(shuffleMode);

    // persist
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    // notify
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Both buttons share clickListener, so callers tell them apart by the which argument;
   * cancelListener covers back and outside touches.
   */
  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * The pause button shows only when isPlaying is true and the service is playing this activity's
   * playlist; otherwise the play button shows. Exactly one of the two is visible whenever both
   * exist.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showPause = (isPlaying && isPlayingCurrentPlaylist());
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False while the cache service is not connected or the name is null or empty; otherwise it
   * checks for the file in the service's cache directory. CacheSyncTask calls this from its
   * background thread.
   */
  private boolean cachedFileExists(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0 &&
        new File(cacheService.getCacheDirectory(), fileName).exists();
  }

  /**
   * True only for a non-null uri that differs from lastBadUrl; null gives false.
   */
  private boolean isNewBadUrl(String url) {
    return (url != null && !url.equals(lastBadUrl));
  }

  /**
   * Stores the request and asks the user first. OK opens the system write-settings screen with
   * request code 50. onActivityResult then checks canWriteSettings again and resumes through
   * setAsSoundWithPermission, which may still ask for storage permission.
   */
  private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
    pendingRequestType = ringtoneType;
    pendingTrackIndex = trackIndex;
    DialogInterface.OnClickListener listener =
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // open the manage write settings
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // Names this app's package so the settings screen opens on its own entry.
              intent.setData(Uri.parse("package:com.cymelin.alghayte"));
              startActivityForResult(intent, 50);
              break;
            default:
              pendingRequestType = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      };

    DialogInterface.OnCancelListener cancelListener =
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestType = -1;
          pendingTrackIndex = -1;
        }
      };

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        listener, cancelListener);
  }

  // brings the service playlist in line with a newly received one
  private void mergeServicePlaylist(Playlist newPlaylist) {
    // If the service holds a different playlist object that isSamePlaylist says is unrelated, the
    // service is left as it is. Otherwise the service's current item is located in the new
    // playlist. The service's own index is used if it still points at that item, then indexOf,
    // then indexOfUri. For example, service index 4 whose item now sits at index 2 makes the new
    // playlist's current index 2. The service's state is then copied and the new playlist handed
    // over.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        if (servicePlaylist != playlist) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int position = servicePlaylist.getCurrentIndex();
          if (position == -1 ||
              !AudioItem.areSame(
              servicePlaylist.getItem(position),
              audioService.getCurrentItem())) {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null) {
              position = newPlaylist.indexOf(serviceItem);
              if (position == -1) {
                position = newPlaylist.indexOfUri(serviceItem.uri);
              }
            }
            else {
              position = -1;
            }
          }
          // A position of -1 or one past the end leaves the new playlist's current index as it
          // was.
          if (newPlaylist.isValidIndex(position)) {
            newPlaylist.setCurrentIndex(position);
          }
        }
        // the service state leads the way
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

  /**
   * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is shown
   * again.
   */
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

  /**
   * The local current index moves first, even if nothing is played. The item comes from the
   * adapter, so without an adapter or a bound service no play command is sent. The play intent
   * goes through startService so playback outlives this binding. If the service is not bound yet,
   * the same intent is used to bind it, and the UI updates when the connection arrives.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setShouldResume(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this,
        audioService.getClass());
      intent.putExtra("com.cymelin.alghayte.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // Forces the next setTrackTitle to look the view up again.
      trackTitleView = null;

      if (!serviceBound) {
        bindingInProgress = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Looked up on first use and cached; when the view is missing, the text is dropped without
   * error.
   */
  private void setCurrentTime(String value) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(value);
    }
  }

  private void setTotalTime(String value) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(value);
    }
  }

  /**
   * statusText is updated before the view check, so the saved instance state keeps the text even
   * when the view is absent.
   */
  private void setTrackTitle(String value) {
    statusText = value;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(value);
    }
  }

  /**
   * Builds "title (artist, album, year)", leaving out empty parts, and appends the uri for
   * shareable links. For example, title "Song", no artist, album "LP" and year "1999" give "Song
   * (LP, 1999)". Without a title the uri is used. A null item, or one with no title and no uri,
   * gives an empty text.
   */
  private String buildNowPlayingText(AudioItem item) {
    String title = "";
    String artist = "";
    String album = "";
    String year = "";
    String url = "";
    if (item != null) {
      title = item.title;
      if (title != null && title.length() > 0) {
        artist = item.artist;
        album = item.album;
        year = item.year;
        url = item.uri;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          title = title + " (";
          if (hasArtist) {
            title = title + artist;
            if (hasAlbum) {
              title = title + ", " + album;
            }
            if (hasYear) {
              title = title + ", " + year;
            }
          }
          else if (hasAlbum) {
            title = title + album;
            if (hasYear) {
              title = title + ", " + year;
            }
          }
          else if (hasYear) {
            title = title + year;
          }
          title = title + ")";
        }
        // Only shareable links get the uri appended, after one space.
        if (item.isShareableLink()) {
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + url;
        }
      }
      else {
        // Without a title the uri alone is used, and a missing or empty uri leaves the text empty.
        title = "";
        url = item.uri;
        if (url != null && url.length() > 0) {
          title = item.uri;
        }
      }
    }
    // An empty result lets callers substitute the app name instead.
    return title.length() > 0 ? getString(R.string.listening_to, title) : "";
  }

  /**
   * The seek bar is looked up again on each call. When the service is absent or is not playing
   * this playlist, the controls reset to an idle state with "0:00" times and the no_track title.
   * Otherwise the seek bar range comes from the service's duration, the position and times are
   * filled in, and a one-second progress update is scheduled while playing. A new seek listener is
   * installed on each call.
   */
  private void updatePlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      seekBar.setEnabled(true);
      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());
        // The service's text replaces the title only when no title is shown yet or the title is
        // still no_track, so text set by broadcasts is not overwritten here.
        if (trackTitleView == null || statusText == null ||
            statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int seekPosition = audioService.getPosition();
        String time = "0:00";
        // A position of -1 means the service has none, so the bar stays at 0 and the label shows
        // "0:00"; the same rule applies to a duration of -1.
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          time = TimeFormatter.format(seekPosition);
        }
        else {
          seekBar.setProgress(0);
        }
        setCurrentTime(time);
        int totalTime = audioService.getDuration();
        time = "0:00";
        if (totalTime != -1) {
          time = TimeFormatter.format(totalTime);
        }
        setTotalTime(time);
        if (audioService.isPlaying()) {
          // progressUpdater posts itself again each second for as long as the service reports
          // playing.
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        seekBar.setProgress(0);
      }
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
          boolean fromTouch) {
          // Only user drags reach the service, and only while it plays this playlist; the time
          // label follows the thumb either way.
          if (fromTouch) {
            if (audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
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
    }
  }

  /**
   * An empty playlist with this activity's path, modes and owner class is built and placed in the
   * manager's static slot, then the EXPAND request carries the resource array ids for files,
   * titles, descriptions and types. SAVE_AFTER_EXPANDING asks the manager to write
   * "Audio624350_playlist.json" afterwards. The result arrives as PLAYLIST_EXPANDED, which hides
   * the spinner shown here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.cymelin.alghayte.Audio624350.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio624350_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio624350/playlist_1072162_841869_624350";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio624350_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio624350_track_files);
    intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio624350_track_titles);
    intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio624350_track_descriptions);
    intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio624350_track_types);
    intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME",
      "Audio624350_playlist.json");
    intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    showRefreshSpinner();
  }

  /**
   * The first call creates the adapter with this activity as click and context menu listener, and
   * later calls only swap its playlist; then the saved scroll is restored. With a bound service,
   * autoPlayTrack or pendingAutoPlay starts playback only if the service is stopped, or paused on
   * a different playlist. For example, a service paused on the same playlist keeps its place and
   * the request is dropped.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    // regenerate list view with current playlist
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
        playlist, R.layout.audio_list_row_audio624350));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListScroll();

    // start playback if doing initial load or if a track was selected
    if (playlist != null) {
      if (audioService != null) {
        if (autoPlayTrack >= 0) {
          boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() ||
              audioService.isPaused() && !playlistsAreEqual) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
        }
        else if (pendingAutoPlay) {
          boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() ||
              audioService.isPaused() && !playlistsAreEqual) {
            playTrack(0);
          }
        }
        else {
          // Nothing was pending here, so there is nothing to clear.
          return;
        }
        pendingAutoPlay = false;
      }
    }
  }

  /**
   * Shuffle and repeat modes are kept in this named file, apart from the per-activity preferences
   * that hold the list scroll.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.cymelin.alghayte.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The manager reads the playlist from its static slot, so setCurrentPlaylist must come before
   * the SAVE intent is sent.
   */
  private void savePlaylist() {
    // save generated playlist so we don't have to reexpand next time.
    Intent intent = new Intent("com.cymelin.alghayte.Audio624350.PlaylistManager.action.SAVE", null, this,
        Audio624350_PlaylistManager.class);
    intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", "Audio624350_playlist.json");
    Audio624350_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * A missing key gives SEQUENTIAL, so the result is null only when getPrefs returns null. A
   * stored string that is not a ShuffleMode name makes valueOf throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode loadSavedShuffleMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode mode = null;
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
        Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return mode;
  }

  /**
   * Like the shuffle loader: a missing key gives OFF, null comes only from a null getPrefs, and an
   * unknown stored name throws IllegalArgumentException.
   */
  private Playlist.RepeatMode loadSavedRepeatMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode = null;
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
        Playlist.RepeatMode.OFF.name()));
    }
    return mode;
  }

  /**
   * The stored preference wins. Only a null from it falls back to the local playlist, then the
   * service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = loadSavedShuffleMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Same order as getShuffleMode: stored value, local playlist, service, then OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = loadSavedRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * The common guard for the receivers, buttons and seek bar: the service is bound, a local
   * playlist exists, and isSamePlaylist matches it with the service's playlist.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null &&
      playlist != null &&
      playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Before Android M, writing system settings needs no runtime grant, so the result is true; from
   * M on, Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Assumes telephony when the TelephonyManager is unavailable, and reports none only for
   * PHONE_TYPE_NONE. The context menu uses this to hide the ringtone entry, and setAsSound uses it
   * to refuse ringtones.
   */
  private boolean hasPhoneTelephony() {
    boolean hasTelephony = true;
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      hasTelephony = false;
    }
    return hasTelephony;
  }

  /**
   * Expanding the refresh action view shows the spinner. Before the options menu exists, the
   * request is remembered in startProgressWhenReady for onCreateOptionsMenu.
   */
  private void showRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Reads "listIndex" from the per-activity preferences, defaulting to the first row, and scrolls
   * there when the layout manager exists.
   */
  private void restoreListScroll() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
   * playlist's player state and current index. Nothing is written before the layout manager
   * exists.
   */
  private void saveListScroll() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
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
   * Returns the bar to the start and the current time to "0:00"; the total time is left alone.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio624350_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Marks the checked radio entries in the shuffle and repeat submenus from getShuffleMode and
   * getRepeatMode, so the menu always shows the stored modes.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // set checked for shuffle menu item
    MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
    if (modeItem != null) {
      SubMenu modeMenu = modeItem.getSubMenu();
      if (modeMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        // Any mode other than SEQUENTIAL checks the "on" entry.
        int modeId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = modeMenu.findItem(modeId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    // set checked for repeat menu item
    modeItem = menu.findItem(R.id.repeat_mode);
    if (modeItem != null) {
      SubMenu modeMenu = modeItem.getSubMenu();
      if (modeMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        // OFF and any mode without its own case check the "off" entry.
        int modeId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            modeId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            modeId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem item = modeMenu.findItem(modeId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * When sharing is enabled, the share item is forced into the toolbar with its icon; otherwise it
   * is removed. The refresh item is kept only when needRefreshAction is set, and a spinner request
   * made earlier is replayed now that the item exists. The base class's three-argument overload is
   * called at the end.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      // remove the menu item so it doesn't create a blank spot in toolbar / action bar
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshSpinner();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * stop and share are always handled here, refresh saves the scroll and expands again, and the
   * repeat entries count as handled only when a playlist exists. The shuffle entries set the mode
   * but leave handled false, so the base class also sees them. Anything unhandled goes to the
   * superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null,
            this, audioService.getClass()));
        }
        handled = true;
        break;

      case R.id.refresh:
        saveListScroll();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.share:

        String nowPlaying = "";

        // share what's playing, else the current track, else the app
        if (audioService != null && audioService.hasTrack()) {
          String curTitle = audioService.getNowPlayingText();
          boolean hasValidTitle =
                  ((curTitle != null) &&
                          (curTitle.length() > 0) &&
                          (!curTitle.equals(getString(R.string.no_track))));
          if (hasValidTitle) {
            nowPlaying = getString(R.string.listening_to, curTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isShareableLink()) {
            if (nowPlaying.length() > 0) {
              // The uri follows the text after one space, or stands alone when no text was built.
              nowPlaying += " ";
            }
            nowPlaying += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to,
            AppNameUtils.getAppName(this, appNameResId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(shareIntent);

        handled = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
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

      default:
        break;
    }

    if (!handled) {
      // pass it up the chain
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  /**
   * A textColor of -1 means no swatch yet, so the color comes from the toolbar theme's foreground
   * when that theme attribute is set; if it is not, primaryColor keeps its previous value.
   * secondaryColor is a dimmed primaryColor when the theme attribute exists and equals
   * primaryColor otherwise. Controls and time labels get primaryColor, and the shuffle and repeat
   * indicators get secondaryColor until updateShuffleIndicator and updateRepeatIndicator tint them
   * by mode.
   */
  private void applyThemeColors(int textColor) {
    if (textColor == -1) {
      // no swatch yet, derive the color from the toolbar theme
      int toolbarThemeAttribute = ThemeUtils.getAttributeResourceId(this,
        R.attr.toolbar_theme);
      if (toolbarThemeAttribute != 0) {
        textColor = ThemeUtils.getForegroundColor(
          ThemeUtils.getThemedContext(this, toolbarThemeAttribute));
        primaryColor = textColor;
      }
    }
    else {
      primaryColor = textColor;
    }
    secondaryColor = primaryColor;
    int toolbarThemeAttribute = ThemeUtils.getAttributeResourceId(this,
      R.attr.toolbar_theme);
    if (toolbarThemeAttribute != 0) {
      secondaryColor = ThemeUtils.getDimmedColor(
        ThemeUtils.getThemedContext(this, toolbarThemeAttribute), primaryColor);
    }

    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    view = (ImageView) findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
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
   * Delegates to the shared helper with the "material" string.
   */
  @Override
  protected boolean isParentReachable() {
    return
     themeHelper.checkParentReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Runs the base load first, then loads a content ad into contentAdLayout.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this,
      (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * The steps are: inflate the player controls, wire their clicks, set up the list, restore saved
   * state, read the auto-play extra, then either hand the playlist to the manager service or build
   * it locally. It finishes with the volume stream, the ad, the display rotation and the theme
   * colors. The services and receivers come later, in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio624350_activity_title);

    // initialize the player controls UI and listeners
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated layout's own ids in place, so later lookups by
      // R.id.music_controls and the button ids find the inflated views.
      stub.setInflatedId(View.NO_ID);
      View playerControls = stub.inflate();
      if (playerControls == null) {
        stub.setVisibility(View.GONE);
      }
    }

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

    ImageButton utilButton = (ImageButton) findViewById(R.id.prev);
    if (utilButton != null) {
      utilButton.setOnClickListener(this);
    }
    utilButton = (ImageButton) findViewById(R.id.next);
    if (utilButton != null) {
      utilButton.setOnClickListener(this);
    }

    utilButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (utilButton != null) {
      utilButton.setOnClickListener(this);
    }
    utilButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (utilButton != null) {
      utilButton.setOnClickListener(this);
    }

    // initialize the play list view
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1) {
      appNameResId = AppNameUtils.getAppNameResId(this);
    }

    // true when track info was shown or being fetched before the restart
    boolean restoringTrackInfo = false;
    // A pending fetch in the saved state also counts as restoring track info, which switches the
    // playlist load below to a maximum age of 0.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // The saved status text goes back on screen at once; updatePlaybackUi may replace it later.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // handle playlist notification intent
    Intent intent = getIntent();
    if (intent != null) {
      // -1 means no track was requested.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoPlay = false;

    // When the manager is already loading or expanding, for example after a rotation, no new
    // request starts. Instead, a fresh start computes the flags again, and the spinner is shown if
    // expansion is running. The result arrives through the receiver registered in onStart.
    if (!Audio624350_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(this,
          R.array.Audio624350_track_types,
          R.array.Audio624350_track_files);
      // A normal start allows a saved playlist up to one day old. While track info is shown or
      // being restored, 0 is passed instead.
      if (playlistExpandable) {
        // Keeps the refresh menu item, since an expandable playlist can be rebuilt on demand.
        needRefreshAction = true;
        // loading should trigger expansion for us
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else {
        // just create a local playlist
        Playlist.PlaylistExpander expander =
          new Playlist.PlaylistExpander(this);
        expander.path = "Audio624350/playlist_1072162_841869_624350";
        Playlist.PlaylistExpander loaded = expander.fromResources(this,
              R.array.Audio624350_track_files,
              R.array.Audio624350_track_titles,
              R.array.Audio624350_track_descriptions,
              R.array.Audio624350_track_types);
        loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.ownerClassName = getClass().getName();
        playlist = loaded.build();

        refreshList();
      }
    }
    else {
      if (savedInstanceState == null) {
        // The chained assignment sets needRefreshAction and playlistExpandable to the same result.
        needRefreshAction = playlistExpandable =
            Playlist.isExpandable(this,
            R.array.Audio624350_track_types,
            R.array.Audio624350_track_files);
      }

      // initialize the refresh spinner
      if (Audio624350_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }

    // volume controls change the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display =
      ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 means no swatch color yet, so the theme decides the colors.
    applyThemeColors(-1);
  }

  /**
   * The list position is saved on every pause, so restoreListScroll can return to it after a
   * reload.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListScroll();
    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Every key written here is read back in onCreate under the same name.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only while dialog 2 is showing and its scroll view exists;
    // otherwise no key is written and onCreate reads the default 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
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
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists react here. An EXPANDED status re-expands and skips the load.
    // SAVED reloads with the one-day limit. Any other status does nothing.
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus status = Audio624350_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  /**
   * The playlist is saved unless the manager is already saving or expanding. The cache sync is
   * cancelled, and both services are unbound when the player was bound or binding, since onStart
   * binds them together. The receivers are unregistered and the cached views and spinner are
   * dropped, so onStart starts from a clean state.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Audio624350_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound || bindingInProgress) {
      unbindService(playerConnection);
      unbindService(cacheConnection);
      cacheBound = false;
      serviceBound = false;
      bindingInProgress = false;
    }

    // unregister receivers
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

    // Dropping these makes the next lookup fetch them again after a restart.
    trackTitleView = null;
    seekBar = null;

    hideRefreshSpinner();
  }

  /**
   * The player service is bound with the START action and player type 0, and the cache service is
   * bound at the same time. Three receivers are registered with LocalBroadcastManager, so they
   * hear only broadcasts sent inside this process. updatePlaybackUi runs at once, and the controls
   * show the idle state until the player connection arrives.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindingInProgress) {
      bindingInProgress = true;

      Intent intent = new Intent("com.cymelin.alghayte.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheConnection,
          Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      // Player broadcasts: state, now-playing text, position, track and error changes.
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
      // Ringtone service broadcasts: success and error.
      IntentFilter filter = new IntentFilter("com.cymelin.alghayte.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.cymelin.alghayte.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error.
      IntentFilter filter = new IntentFilter(
                "com.cymelin.alghayte.Audio624350.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.cymelin.alghayte.Audio624350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.cymelin.alghayte.Audio624350.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.cymelin.alghayte.Audio624350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.cymelin.alghayte.Audio624350.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    updatePlaybackUi();
  }

  /**
   * A swatch of -1 leaves the controls background as it was, but the text color is still applied.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  /**
   * The metadata fetch is cancelled and the references dropped before the blink timer stops and
   * the base class tears down.
   */
  @Override
  public void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;

    blinkTimer.stop();
    super.onDestroy();
  }

  /**
   * Dialog 2 shows track info, and both its OK button and a cancel clear showingTrackInfo. Dialog
   * 3 is an indeterminate progress dialog. Cancelling it, when a fetch exists, cancels the fetch,
   * clears pendingItem and removes the dialog, so the next showDialog(3) creates and prepares it
   * fresh.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
    case 2:
      {
        // track info
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            });
        dialog = builder.create();
        break;
      }
    case 3:
      // getting track info
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
            pendingItem = null;
            removeDialog(3);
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
   * Dialog 2 is filled from the trackInfo fields. The title falls back to track_has_no_title, and
   * each optional section (artist, album, year, stream status, description) shows its heading,
   * divider and text only when its value is non-empty. Preparing dialog 3 is what starts a
   * metadata fetch for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
    case 2:
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
              trackInfoTitle : getString(R.string.track_has_no_title));
        }

        // Artist section: heading, divider and text appear together or are hidden together.
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        // Album section, same rule as the artist section.
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        // Year section, same rule.
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        // Stream status section, filled by showTrackInfo for live streams with metadata.
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        // Description section; only this section also restores the saved scroll offset.
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // restore the scroll position of the description
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posting lets the scroll happen after the new text has been laid out.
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
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
      break;
    case 3:
      // Showing dialog 3 is what starts the fetch. Live streams use MetadataFetchTask unless their
      // uri equals lastBadUrl, in which case the dialog shows an empty result at once. Assets are
      // opened through AssetFileDescriptor, and other items use RemoteMetadataTask. Without a
      // pending item, an error runnable is posted instead.
      AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewBadUrl(item.uri)) {
            pendingItem = item;

            MetadataFetchTask task = new MetadataFetchTask(new AudioItemCallback(this, item));
            metadataTask = task;
            task.execute(new String[]{item.uri});
          }
          else {
            showTrackInfo(item, LoadResult.empty());
          }
        }
        else {
          pendingItem = item;
          MetadataLoadCallback callback = new MetadataLoadCallback(this, item);

          if (item.isAsset()) {
            AssetMetadataTask task = new AssetMetadataTask(callback);
            metadataTask = task;
            try {
              String url = item.uri;
              // For example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null or empty
              // folder, or no playlist yet, uses the uri as it is.
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                url = folder + "/" + url;
              }
              // openFd throws IOException, for example when no asset exists at that path.
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
            }
            catch (IOException e) {
              // On failure the fetch state is cleared and a fallback runnable is posted, so dialog
              // 3 does not wait on a fetch that never started.
              e.printStackTrace();
              metadataTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new MetadataFallbackRunnable(this, item));
              }
            }
          }
          else {
            RemoteMetadataTask task = new RemoteMetadataTask(callback);
            metadataTask = task;
            task.execute(new String[]{item.uri});
          }
        }
      }
      else {
        if (handler != null) {
          // Reached when dialog 3 is prepared with no pending item.
          handler.post(new TrackInfoErrorRunnable(this));
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * Called when a fetch finishes or is skipped. The fetch fields are cleared at once, then a
   * runnable on the handler's thread closes dialog 3, fills the trackInfo fields and shows dialog
   * 2. Artist, album and year are always cleared here, the description comes from the item and the
   * scroll starts at the top.
   */
  void showTrackInfo(final AudioItem item, final LoadResult result) {
    metadataTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          String shoutcast = "";
          // LoadResult.empty() is compared by reference. getSongTitle must not return null. For
          // example, title "Radio" and song title "Jazz" give "Radio", two line separators, then
          // "Jazz".
          if (result != null && result != LoadResult.empty()) {
            String line = System.getProperty("line.separator");
            String title = item.title;
            String songTitle = result.getSongTitle();
            trackInfoTitle = ((songTitle.length() > 0) ?
                (title + line + line + songTitle) : title);
            // A non-zero streamStatus shows the online text, and the listener counts and bitrate
            // follow on separate lines.
            shoutcast = getString((result.streamStatus != 0) ?
                R.string.metadata_status_online : R.string.metadata_status_offline) +
                line +
                getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) + line +
                getString(R.string.metadata_peak_listeners,
                    result.peakListeners) + line +
                getString(R.string.metadata_max_listeners,
                    result.maxListeners) + line +
                getString(R.string.metadata_bitrate,
                    result.bitrate);
          }
          else {
            // Without metadata only the item's own title is shown and the stream status section
            // stays hidden.
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          // display the track info
          showingTrackInfo = true;
          showDialog(2);

          isNewBadUrl(item.uri);
        }
      });
    }
  }

  /**
   * Request 50 returns from the write-settings screen. If writing is now allowed and a request is
   * pending, setAsSoundWithPermission runs again and may still ask for storage permission; if not,
   * the request is dropped. The base class always sees the result too.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestType != -1 && pendingTrackIndex != -1) {
          // set ringtone or notification sound
          setAsSoundWithPermission(pendingRequestType, pendingTrackIndex);
        }
      }
      else {
        pendingRequestType = -1;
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
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      // Play hands the service this playlist and its current index, or 0 without a playlist, and
      // sends a play command with player type 0.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          intent.putExtra("com.cymelin.alghayte.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null,
            this, audioService.getClass()));
        }
      }
      else if (viewId == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null,
            this, audioService.getClass()));
        }
      }
      else if (viewId == R.id.prev) {
        // When the service plays this playlist it moves the track; otherwise only the local
        // current index moves and the list is redrawn, without starting playback.
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null,
            this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null,
            this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode, and shows a toast
        // for the new state.
        Playlist.ShuffleMode mode = getShuffleMode();
        String message = null;
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          mode = Playlist.ShuffleMode.SHUFFLE;
          message = getString(R.string.audio_shuffle_is_on);
        }
        else {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
          message = getString(R.string.audio_shuffle_is_off);
        }
        setShuffleMode(mode, message);
      }
      else if (viewId == R.id.indicator_repeat) {
        // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
        // new mode.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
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
  }

  /**
   * A negative index, such as -1 for a row that has no position, is ignored.
   */
  @Override
  public void onItemClick(int index) {
    if (index < 0) {
        return;
    }

    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
   * info) and its item id is the track index, which onContextItemSelected decodes. An invalid
   * index adds no entries, and the ringtone entry also needs phone telephony.
   */
  @Override
  public void onCreateItemContextMenu(final ContextMenu menu,
        final int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);

        final int TRACK_INFO_GROUP = 6;
        menu.add(TRACK_INFO_GROUP, index, Menu.NONE,
            R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled && hasPhoneTelephony()) {
        final int RINGTONE_GROUP = 1;
        menu.add(RINGTONE_GROUP, index, Menu.NONE,
            R.string.audio_context_menu_ringtone);
      }

      if (notificationMenuEnabled) {
        final int NOTIFICATION_GROUP = 2;
        menu.add(NOTIFICATION_GROUP, index, Menu.NONE,
            R.string.audio_context_menu_notification_sound);
      }

      if (alarmMenuEnabled) {
        final int ALARM_GROUP = 3;
        menu.add(ALARM_GROUP, index, Menu.NONE,
            R.string.audio_context_menu_alarm_sound);
      }

      if (shareMenuEnabled) {
        final int SHARE_GROUP = 4;
        menu.add(SHARE_GROUP, index, Menu.NONE,
            R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * A handled group returns true even if its action did nothing, an item id of -1 or an unknown
   * group goes to the superclass, and trackEvent marks the groups that start playback or
   * downloads.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // the item id holds the track index
    int index = item.getItemId();
    if (index != -1) {
      int groupId = item.getGroupId();
      boolean trackEvent = false;
      AudioItem audioItem = null;
      switch (groupId) {
        case 1:
          if (ringtoneMenuEnabled) {
            // The write-settings grant is checked first, then setAsSoundWithPermission checks
            // storage permission.
            if (canWriteSettings()) {
              setAsSoundWithPermission(1, index);
            }
            else {
              requestWriteSettingsPermission(1, index);
            }
          }
          break;
        case 2:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              setAsSoundWithPermission(2, index);
            }
            else {
              requestWriteSettingsPermission(2, index);
            }
          }
          break;
        case 3:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              setAsSoundWithPermission(3, index);
            }
            else {
              requestWriteSettingsPermission(3, index);
            }
          }
          break;
        case 4:
          if (shareMenuEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              audioItem = playlist.getItem(index);
              if (audioItem != null) {
                // The track's own text is shared, with the app name when that text is empty.
                String nowPlaying = buildNowPlayingText(audioItem);
                if (nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.listening_to,
                      AppNameUtils.getAppName(this, appNameResId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        // pendingItem must be set before showDialog(3), because preparing that dialog starts the
        // fetch for it.
        case 6:
          if (playlist != null) {
            audioItem = playlist.getItem(index);
            if (audioItem != null) {
              pendingItem = audioItem;
              showDialog(3);
            }
          }
          break;

        // download to cache and play when done
        case 11:
          // Builds a PendingIntent that plays this index in AudioService, carrying the playlist
          // id, manager action prefix, title and a nested PendingIntent that reloads the playlist
          // file. The cache service runs it when the download completes, either directly or
          // through a DOWNLOAD intent when it is not bound. Live streams and items that are not
          // downloadable are skipped.
          if (playlist != null) {
            audioItem = playlist.getItem(index);

            if (audioItem != null && audioItem.isDownloadable() &&
                !audioItem.type.isLiveStream()) {
              int playPendingIntentRequestCode = IdGenerator.nextRequestCode();
              String title = audioItem.title;

              Intent playIntent = new Intent("com.cymelin.alghayte.audio.action.PLAY", null,
                this, AudioService.class);
              playIntent.putExtra("com.cymelin.alghayte.extra.TRACK_INDEX", index);
              playIntent.putExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);
              if (playlist != null) {
                playIntent.putExtra("com.cymelin.alghayte.extra.PLAYLIST_ID",
                  playlist.id);
              }
              playIntent.putExtra("com.cymelin.alghayte.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio624350_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.cymelin.alghayte.extra.TITLE", title);
              }

              // give the service a way to reload the playlist
              Intent loadIntent = Audio624350_PlaylistManager.createLoadIntent(this,
                  "Audio624350_playlist.json");
              playIntent.putExtra("com.cymelin.alghayte.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.nextRequestCode(), loadIntent, 0));

              PendingIntent pendingIntent = PendingIntent.getService(this, playPendingIntentRequestCode,
                  playIntent, 0);

              if (pendingIntent == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
              else {
                if (cacheService != null) {
                  cacheService.download(audioItem.uri, false, true,
                      pendingIntent);
                }
                else {
                  Intent intent = new Intent("com.cymelin.alghayte.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.cymelin.alghayte.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.cymelin.alghayte.extra.AUTOPLAY", true);
                  intent.putExtra("com.cymelin.alghayte.extra.AUTOPLAY_INTENT",
                      pendingIntent);
                  startService(intent);
                }
                trackEvent = true;
              }
            }
          }
          break;

        // download to cache
        case 12:
          // Downloads without auto-play, directly when the cache service is bound or through a
          // DOWNLOAD intent otherwise; live streams are skipped.
          if (playlist != null) {
            audioItem = playlist.getItem(index);

            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (cacheService == null) {
                Intent intent = new Intent("com.cymelin.alghayte.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.cymelin.alghayte.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.cymelin.alghayte.extra.AUTOPLAY", false);
                startService(intent);
              }
              else {
                cacheService.downloadFile(audioItem.uri);
              }
            }
          }
          break;
        case 13:
          // Cancelling needs the bound cache service; without it the tap does nothing.
          if (playlist != null && cacheService != null) {
            audioItem = playlist.getItem(index);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;

        // Both groups play the chosen track the same way.
        case 14:
        case 15:
          playTrack(index);
          trackEvent = true;
          break;

        case 16:
          // Pausing acts only when the index is the current track of this playlist in the service,
          // and resume is turned off first.
          if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(index)) {
            audioService.resumePosition = 0;
            audioService.setShouldResume(false);

            Intent intent = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass());
            startService(intent);
          }
          break;
        case 17:
          // Stopping follows the same rule as pausing.
          if (audioService != null && playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(index)) {
            audioService.resumePosition = 0;
            audioService.setShouldResume(false);

            Intent intent = new Intent(audioService.getStopAction(), null,
                this, audioService.getClass());
            startService(intent);
          }
          break;

        // reset the track position to 0
        case 18:
          // For the track the service is on, playback seeks to 0 and its stored progress is
          // cleared. For any other track only the stored progress is cleared, which needs the
          // cache service. The list is redrawn only when something was reset.
          if (audioService != null && playlist != null) {
            boolean needsReset = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(index)) {
              audioService.resumePosition = 0;
              audioService.setShouldResume(false);
              audioService.seekTo(0);

              if (cacheService != null) {
                cacheService.setItemProgress(playlist.getUri(index), 0);
              }
              needsReset = true;
            }
            else if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(index), 0);
              needsReset = true;
            }
            if (needsReset) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          // Deletes the cached copy, directly or through a DELETE intent when the cache service is
          // not bound.
          if (playlist != null) {
            audioItem = playlist.getItem(index);
            if (audioItem != null) {
              if (cacheService == null) {
                Intent intent = new Intent("com.cymelin.alghayte.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.cymelin.alghayte.extra.FROM_URI",
                    audioItem.uri);
                startService(intent);
              }
              else {
                cacheService.deleteCachedFile(audioItem.uri);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      if (trackEvent) {
        getEventName();
        getActivityTitleForAnalytics();
      }
      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Request codes 1, 2 and 3 are the set-as-sound types used in setAsSoundWithPermission. A grant
   * runs setAsSound on the stored track index, and a refusal does nothing. The pending request is
   * cleared afterwards for every code, including codes passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    switch (requestCode) {
      case 1:
        // ringtone
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        // notification sound
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        // alarm sound
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, results);
        break;
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  // makes the current time blink while paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each tick applies blinkVisible and then flips it, so the time is shown and hidden on
      // alternate ticks.
      if (currentTimeView != null) {
        // invert the visibility
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private void startBlinking() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * The timer is stopped only when the time view is cached; the view is then made visible so a
   * pause that ends mid-blink does not leave it hidden.
   */
  private void stopBlinking() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();

      // make the current time visible
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Moves the bar and time label to the service's position and posts itself again after one second
   * while the service is playing; a position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
          }
          else {
            seekBar.setProgress(seekPosition);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Every broadcast is ignored unless the service is playing this activity's playlist. A state
   * change updates the buttons, blinking and title, then redraws the list. Position and
   * now-playing text changes update their views, and an error message replaces the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.cymelin.alghayte.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.cymelin.alghayte.extra.STATE");
        intent.getIntExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);
        // A missing or unknown state string makes valueOf throw, since the extra is used without a
        // check.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
        switch (playbackState) {
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            // On stop the title is blanked unless it is already the no_track text.
            if (statusText != null) {
              if (!statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
            }
            break;

          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.cymelin.alghayte.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra counts as 0.
          int seekPosition = intent.getIntExtra("com.cymelin.alghayte.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.cymelin.alghayte.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String trackTitle = intent.getStringExtra("com.cymelin.alghayte.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. When the service is stopped, any real title is blanked
        // unless no_track is already shown.
        if (trackTitle == null || trackTitle.length() == 0) {
          trackTitle = getString(R.string.no_track);
        }
        else if (audioService != null) {
          AudioService.PlaybackState state = audioService.getState();
          if (state == AudioService.PlaybackState.Stopped) {
            if (statusText != null) {
              if (!statusText.equals(getString(R.string.no_track))) {
                trackTitle = "";
              }
            }
          }
        }
        setTrackTitle(trackTitle);
      }
      else if ("com.cymelin.alghayte.broadcast.TRACK_CHANGED".equals(action)) {
        // nothing to update
      }
      else if ("com.cymelin.alghayte.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.cymelin.alghayte.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.cymelin.alghayte.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.cymelin.alghayte.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * LOADED and EXPANDED both adopt the manager's static playlist, apply the stored modes,
   * reconcile it with the service and redraw the list and indicators. LOADED also saves the
   * playlist and refreshes the playback UI, while EXPANDED hides the spinner. NOT_LOADED starts an
   * expansion, and an ERROR with ERROR_EXPANDING status hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.cymelin.alghayte.Audio624350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // hand the new playlist to the service only if it played ours or nothing
        boolean updateService = !(audioService == null ||
            audioService.getPlaylist() != null &&
            !audioService.getPlaylist().isSamePlaylist(playlist));
        // The modes are read before the swap so the stored values, not the incoming playlist's,
        // are applied.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio624350_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergeServicePlaylist(playlist);

          refreshList();
          updateModeIndicators();

          // save generated playlist for next time
          savePlaylist();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }

          updatePlaybackUi();
          if (audioService != null && isPlayingCurrentPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      }
      else if ("com.cymelin.alghayte.Audio624350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // just expand the playlist manually.
        expandPlaylist();
      }
      else if ("com.cymelin.alghayte.Audio624350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same check as for LOADED, taken before the playlist is replaced.
        boolean updateService = !(audioService == null ||
            audioService.getPlaylist() != null &&
            !audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio624350_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergeServicePlaylist(playlist);

          refreshList();
          updateModeIndicators();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        hideRefreshSpinner();
      }
      else if (!"com.cymelin.alghayte.Audio624350.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.cymelin.alghayte.Audio624350.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.cymelin.alghayte.PlaylistManager.extra.STATUS");
        if (status != null) {
          // An unknown status string makes valueOf throw; only ERROR_EXPANDING has an effect.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
          case ERROR_EXPANDING:
            hideRefreshSpinner();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Runs in the background over the activity's playlist and cache service and returns whether any
   * cache entry changed; onPostExecute then redraws the list. With a bound player, it also starts
   * queued downloads when allowed, marks stale PLAYING or STREAMING entries STOPPED and writes the
   * active item's state from the player. Without one, it only aligns the saved flags with the
   * files.
   */
  final class CacheSyncTask extends
        AsyncTask<Object, Void, Object> {
    Audio624350 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      // brings cache states in line with the files and the player
      boolean changed = false;
      if (activity.playlist != null &&
          activity.cacheService != null) {
        boolean cacheAllowed = NetworkUtils.isCacheAllowed();
        boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean isServicePlaylist =
            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, items are compared with AudioItem.empty()
          // instead of the service's current item.
          AudioItem activeItem = isServicePlaylist ?
            activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // Cancellation is checked before each item, so onStop's cancel ends the loop between
          // items.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }

            String url = item.uri;
            boolean isActive = item.isSameAs(activeItem);

            if (activity.cacheService.isAvailable(url)) {
              CacheItem cacheItem =
                activity.cacheService.getItem(url);

              // A cached flag survives only while the cache directory and the file exist. A
              // DOWNLOADED entry becomes cached when its file exists and is reset to NONE
              // otherwise. For example, a cached item whose file was deleted loses the flag and
              // sets changed.
              if (cacheItem.saved) {
                if (!(cacheAllowed && activity.cachedFileExists(cacheItem.fileName))) {
                  activity.cacheService.setItemFlag(url, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                  activity.cacheService.setItemFlag(url, true);
                }
                else {
                  activity.cacheService.setItemStatus(url,
                      CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              // Uses the state read at the start of this item, before any flag change above.
              CacheItem.CacheState state = cacheItem.state;
              if (downloadAllowed &&
                  state == CacheItem.CacheState.QUEUED) {
                // Queued entries download only when downloads are allowed and the item is
                // downloadable and not a live stream.
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.cacheService.downloadFile(item.uri);
                }
              }
              else if ((state == CacheItem.CacheState.PLAYING ||
                       state == CacheItem.CacheState.STREAMING) &&
                       (!isServicePlaylist || !isActive)) {
                activity.cacheService.setItemStatus(url,
                    CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }

            // reflect the player state on the active item
            if (isServicePlaylist && isActive) {
              CacheItem.CacheState state;
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  state = CacheItem.CacheState.STREAMING;
                }
                else {
                  state = CacheItem.CacheState.PLAYING;
                }
              }
              else if (activity.audioService.isPaused()) {
                state = CacheItem.CacheState.PAUSED;
              }
              else {
                continue;
              }
              activity.cacheService.setItemStatus(url, state);
              changed = true;
            }
          }
        }
        else {
          // No player is bound, so only the saved flags and DOWNLOADED entries are checked against
          // the files on disk.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }

            String url = item.uri;
            if (activity.cacheService.isAvailable(url)) {
              CacheItem cacheItem =
                activity.cacheService.getItem(url);
              // A saved entry whose file still exists, with caching allowed, is left as it is and
              // does not count as a change.
              if (cacheItem.saved) {
                if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                  continue;
                }
                activity.cacheService.setItemFlag(url, false);
              }
              else {
                // Only DOWNLOADED entries are checked; they become saved when the file exists and
                // caching is allowed, and are reset to NONE otherwise.
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                  activity.cacheService.setItemFlag(url, true);
                }
                else {
                  activity.cacheService.setItemStatus(url,
                      CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {

      // result is the Boolean returned by doInBackground, unboxed in the check below.
      Boolean changed = (Boolean) result;

      // A cancelled sync, or a result with no change, leaves the list as it is.
      if (!isCancelled()) {
        if (changed && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

}
