/*
 * Drives an audio player screen around a Playlist object. The playlist is either built directly
 * from resource arrays or obtained from Audio624360_PlaylistManager through LOAD, EXPAND and SAVE
 * intents, whose results come back as local broadcasts. Playback commands go to AudioService as
 * intents, while the bound service object is read directly for state, position and the playlist it
 * holds; mergePlaylist and the isSamePlaylist checks keep the two lists in step. After the cache
 * service binds, CacheSyncTask reconciles the cache records of the rows on a worker thread. Row
 * context menus start downloads, set system sounds after a permission step, or open a track-info
 * dialog filled by a metadata task. Shuffle and repeat choices are stored in a private preferences
 * file and read back ahead of the playlist's own values.
 */
package com.cymelin.alghayte;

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

/**
 * Activity that shows one playlist with transport controls. It binds AudioService in onStart and
 * unbinds it in onStop, and turns local broadcasts from the service and the playlist manager into
 * updates of the seek bar, the buttons and the list rows.
 */
public class Audio624360 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Background pass that brings the cache service's records for the playlist rows in line with
     * the files on disk and with the player's state. The creator must assign activity before
     * execute, because doInBackground reads playlist, audioService and audioCacheService through
     * it with no null check on activity itself. The Boolean result tells onPostExecute whether any
     * record was touched, so the list is redrawn once at the end rather than once per row.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        /**
         * Assigned by the cache connection callback right after construction. The task reads the
         * activity's fields from its worker thread through this reference.
         */
        Audio624360 activity;

        @Override
        protected Boolean doInBackground(Void... unused) {
            // Without a playlist or a bound cache service there is nothing to compare against, so
            // the pass reports no changes and onPostExecute does not redraw the list.
            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
                return Boolean.valueOf(false);
            }

            // Both policies are read once before the loop, so every row in this pass is judged
            // against the same network permissions even if they change while the loop runs.
            boolean cache_allowed = NetworkUtils.isCacheAllowed();
            boolean download_allowed = NetworkUtils.isDownloadAllowed();

            // Becomes true as soon as any cache flag or state is written. It is the task's result
            // and the only thing that triggers a redraw.
            boolean changes = false;
            // Two loops follow. With a player bound, the pass also moves playing states to match
            // the service. Without one, it only repairs the saved flag and DOWNLOADED records.
            if (activity.audioService != null) {
                // same_playlist holds only when the service is on this same playlist. Otherwise
                // AudioItem.empty() stands in, so no row can count as the current one.
                boolean same_playlist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem service_item = same_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int n = activity.playlist.size();
                // The loop checks isCancelled between rows. onStop cancels the task, so a pass can
                // stop part way, and the rows already updated keep their new records.
                for (int i = 0; (i < n) && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        boolean is_current = item.isSameAs(service_item);

                        // Rows with no cache record skip the file checks below. They can still get
                        // a player state further down when they are the current track.
                        if (activity.audioCacheService.isAvailable(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // A saved item keeps its flag only while caching is allowed and its
                            // file still exists in the cache directory. Otherwise the flag is
                            // cleared and the change is counted.
                            if (cacheItem.saved) {
                                // Drop the flag when the cached file can no longer be used.
                                if (!(cache_allowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changes = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download that was never flagged becomes saved when
                                // its file is usable. Otherwise its state drops back to NONE.
                                // Either branch writes the record, so changes is set in both.
                                if (cache_allowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changes = true;
                            }

                            // Queued items are only requested again when downloading is allowed. A
                            // QUEUED row that is not downloadable, or that is a live stream, is
                            // left as it is.
                            CacheItem.CacheState state = cacheItem.state;
                            if (download_allowed && (state == CacheItem.CacheState.QUEUED)) {
                                // Issue another download request for a queued item.
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) {
                                // If not playing or playing a different item, remove the item from its
                                // playing state.
                                if (!same_playlist || !is_current) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item on this playlist is moved to STOPPED.
                                    // This way only the real current row keeps a playing state in
                                    // the cache.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }
                        }

                        // If current, sync the cache state to the service state.
                        if (same_playlist && is_current) {
                            // Playing is checked before paused. A current row whose player is
                            // neither playing nor paused keeps whatever state its cache record
                            // already has, and changes is not set for it.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changes = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changes = true;
                            }
                        }
                    }
                }
            } else {
                // Same saved-flag and DOWNLOADED repair as in the loop above. Without a bound
                // player, no playing, streaming or paused states are written.
                int n = activity.playlist.size();
                for (int i = 0; (i < n) && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        if (activity.audioCacheService.isAvailable(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            if (cacheItem.saved) {
                                if (!(cache_allowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changes = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cache_allowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                    changes = true;
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changes);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changes) {
            // Runs on the main thread. A task cancelled by onStop, a pass with no changes, or a
            // missing recycler view all skip the redraw. Otherwise notifyDataSetChanged rebinds
            // the visible rows once so they pick up the new cache states.
            if (!isCancelled() && changes.booleanValue() && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the service's five broadcast actions and unregistered in onStop.
     * Service updates therefore reach the views only while the activity is started, and
     * refreshSeekBar in onStart catches up on anything missed.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts while the current playlist isn't the service's playlist.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.cymelin.alghayte.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as the name of a PlaybackState constant. valueOf throws
                // IllegalArgumentException for an unknown name, and NullPointerException when the
                // extra is missing.
                String state_name = intent.getStringExtra("com.cymelin.alghayte.extra.STATE");
                intent.getIntExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state_name)) {
                    // Stopped resets the position and blinking. The title is blanked only when it
                    // shows something other than the no-track string, so the no-track placeholder
                    // stays visible after a stop.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through refreshSeekBar, which sets the bar's maximum and
                    // position from the service and schedules the one-second progress tick while
                    // the service reports playing.
                    case Playing:
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the current position on screen and starts the blink timer,
                    // which flashes the current-time label until a later state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Preparing takes the new title from the service right away and shows position
                    // zero, so the previous track's position is not left on screen while the new
                    // one loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the row highlighting follows the service.
                // recyclerView is the view assigned in onCreate and is used here without a null
                // check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cymelin.alghayte.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position goes straight from the broadcast to both the seek bar and the
                    // time label, without asking the service object. A missing extra shows as 0
                    // and "0:00" only if TimeFormatter formats 0 that way.
                    int pos = intent.getIntExtra("com.cymelin.alghayte.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.cymelin.alghayte.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String now_playing_text = intent.getStringExtra("com.cymelin.alghayte.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no-track string. While the service is
                // stopped, a non-empty text becomes an empty title if the title currently shows
                // anything other than no-track. If it shows no-track, the new text replaces it.
                if ((now_playing_text == null) || (now_playing_text.length() == 0)) {
                    now_playing_text = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        now_playing_text = "";
                    }
                }
                setTrackTitle(now_playing_text);
            } else if ("com.cymelin.alghayte.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cymelin.alghayte.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title. A broadcast without the message extra
                // leaves the title unchanged.
                String error_message = intent.getStringExtra("com.cymelin.alghayte.extra.ERROR_MESSAGE");
                if (error_message != null) {
                    setTrackTitle(error_message);
                }
            }
        }
    }

    /**
     * Handles the outcome of the LOAD, EXPAND and SAVE requests sent to
     * Audio624360_PlaylistManager. The finished playlist is read from the manager's static
     * current-playlist slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cymelin.alghayte.Audio624360.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sync is decided before playlist is replaced. The service adopts the new list
                // only if it holds no playlist, or holds the same playlist as the one this
                // activity had. A different playlist the service is playing is not disturbed.
                boolean sync = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The user may have changed these settings while the file was
                // loading, so reapply the current settings.
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                // getRepeatMode and getShuffleMode read the stored preferences first, so a mode
                // the user picked while loading was in progress overrides whatever the loaded
                // playlist carried.
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();

                // Use the current playlist of the playlist manager.
                Playlist current_playlist = Audio624360_PlaylistManager.getCurrentPlaylist();
                if (current_playlist != null) {
                    playlist = current_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    // mergePlaylist carries the service's current track over into the new list and
                    // passes the list to the service, unless the service holds an unrelated
                    // playlist. In that case it returns without touching either.
                    mergePlaylist(playlist);

                    // Update list to match playlist.
                    refreshList();

                    // Reflect current shuffle and repeat settings
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is written back right away through the SAVE action. The
                    // expanded branch below does not call this, because expandPlaylist already
                    // asks the manager to save after expanding.
                    savePlaylist();

                    // When sync holds, the service is pointed at this exact instance and its
                    // resume position is set to zero.
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // refreshSeekBar resyncs the controls against the new list but never starts
                    // blinking itself. A paused session on this playlist therefore restarts the
                    // blink here.
                    refreshSeekBar();
                    if ((audioService != null) && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.cymelin.alghayte.Audio624360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved file could be loaded, the playlist is rebuilt from the
                // resource arrays through the manager, and the refresh spinner starts.
                expandPlaylist();
            } else if ("com.cymelin.alghayte.Audio624360.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption rule as in the loaded branch. sync must be computed before
                // playlist is reassigned, or the comparison would be against the new list.
                boolean sync = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The user may have changed these settings while the file was
                // loading, so reapply the current settings.
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();

                // Use the current playlist of the playlist manager.
                Playlist current_playlist = Audio624360_PlaylistManager.getCurrentPlaylist();
                if (current_playlist != null) {
                    playlist = current_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    mergePlaylist(playlist);

                    // Update list to match playlist.
                    refreshList();

                    // Reflect current shuffle and repeat settings
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner is stopped even when the manager had no current playlist. An expand
                // that produced nothing therefore does not leave the refresh action spinning.
                stopRefreshSpinner();
            } else if ("com.cymelin.alghayte.Audio624360.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cymelin.alghayte.Audio624360.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is a PlaylistStatus constant name. Only ERROR_EXPANDING affects this
                // screen: it stops the spinner that expandPlaylist started. A missing extra is
                // ignored.
                String status_string = intent.getStringExtra("com.cymelin.alghayte.PlaylistManager.extra.STATUS");
                if (status_string != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(status_string);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
            } else if ("com.cymelin.alghayte.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * -1 means not resolved yet; onCreate fills it from AppNameUtils.getAppNameResId.
     */
    int appNameResId = -1;
    /**
     * Palette colour from the toolbar. It is painted behind the music controls once
     * onToolbarSwatchReady delivers it.
     */
    private int toolbarColor;

    /**
     * Shared by all instances and used here only for the parent-reachable check under the
     * "material" theme name.
     */
    private static AndromoActivity.ParentHelper themeHelper = new AndromoActivity.ParentHelper();
    /**
     * Copy of the text last put into the title view. It survives onStop dropping the view
     * reference, is saved in the instance state, and is compared against the no-track string by
     * several methods.
     */
    private String statusText;
    /**
     * Service object taken from the binder. It is null until the connection callback runs and is
     * cleared again in onDestroy, so callers check it before use.
     */
    private AudioService audioService;
    private static boolean enabled = true;

    /**
     * The list shown by the adapter. Manager broadcasts replace it, and the connection callback
     * swaps in the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True for expandable playlists. It decides whether onCreateOptionsMenu keeps the refresh
     * action, and it is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Records a spinner request made while the refresh menu item did not yet exist.
     * onCreateOptionsMenu starts the spinner when it sees this flag.
     */
    private boolean startProgressWhenReady;

    private boolean retainingConfig;
    private MenuItem refreshMenuItem;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;

    /**
     * Bound in onStart next to the player. While it is null, download and delete requests are sent
     * as intents to AudioCacheService instead of as direct calls.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Row whose track info is being fetched. It is non-null while the progress dialog waits, and
     * it is saved under GettingTrackInfo so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Saved across recreation under the key LastBad7Html and compared against item URLs by
     * isNewBadUrl.
     */
    volatile String lastBadUrl;
    /**
     * Found on first use by setCurrentTimeText. The blink timer toggles its visibility, and
     * stopBlinking makes it visible again.
     */
    private TextView currentTimeView;
    /**
     * One toast reused by showToast. Rapid mode changes replace its text instead of queueing a row
     * of separate toasts.
     */
    private Toast toast = null;

    /**
     * Whether the track resources need expanding through the playlist manager. When false,
     * onCreate builds the list in place from the resource arrays.
     */
    private boolean playlistExpandable;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio624360_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.checkParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        // -1 means no swatch colour was found. The controls then keep their background, but
        // applyTheme still recomputes the tints from the given toolbar text colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout c = (LinearLayout)this.findViewById(R.id.music_controls);
            if (c != null) {
                c.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(toolbarTextColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Asks for track 0 to start once both a playlist and the service are available. onCreate sets
     * it to false, and refreshList or the connection callback clear it after acting on it.
     */
    private boolean playOnLoad;
    /**
     * Produces "audio_event" by lower-casing the fixed type string and adding the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onActivityResult(int request_code, int result_code, Intent intent) {
        // Return path from the system write-settings screen. If permission is now granted and a
        // sound request is still pending, that request is resumed. Otherwise the pending pair is
        // cleared, so a later result cannot act on stale values.
        switch (request_code) {
            case REQUEST_WRITE_SETTINGS_AND_SHOW:
                if (canWriteSettings()) {
                    // -1 in either field means nothing is waiting. Both must be set for the stored
                    // sound type and row to be replayed.
                    if ((pendingType != -1) && (pendingTrack != -1)) {
                        requestSetSound(pendingType, pendingTrack);
                    }
                } else {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
        }
        super.onActivityResult(request_code, result_code, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Row menu items carry the row index as their item id and the action as their group id, as
        // added in onCreateItemContextMenu. An id of -1 goes straight to the superclass.
        int id = item.getItemId();

        if (id != -1) {
            int group_id = item.getGroupId();
            switch (group_id) {
                // Plain download without autoplay. If the cache service is not bound, the request
                // is sent as a DOWNLOAD intent that starts the service with the URI and AUTOPLAY
                // false.
                case DOWNLOAD_GROUP: {
                    if (playlist != null) {
                        AudioItem audio_item = playlist.getItem(id);
                        if ((audio_item != null) && audio_item.isDownloadable() && !audio_item.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent request_download_intent = new Intent("com.cymelin.alghayte.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                request_download_intent.putExtra("com.cymelin.alghayte.extra.FROM_URI", audio_item.uri);
                                request_download_intent.putExtra("com.cymelin.alghayte.extra.AUTOPLAY", false);
                                startService(request_download_intent);
                            } else {
                                audioCacheService.downloadFile(audio_item.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service. Without one, the choice is consumed
                // and does nothing.
                case CANCEL_DOWNLOAD_GROUP: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audio_item = playlist.getItem(id);
                        if (audio_item != null) {
                            audioCacheService.cancelDownload(audio_item.uri);
                        }
                    }
                    break;
                }
                // Download then play. A pending PLAY intent for this row is built first and handed
                // to the cache service with the autoplay flag. The play intent also carries the
                // playlist id, the manager prefix, the title and a pending LOAD intent for the
                // saved playlist file.
                case DOWNLOAD_PLAY_GROUP: {
                    if (playlist != null) {
                        AudioItem audio_item = playlist.getItem(id);
                        if ((audio_item != null) && audio_item.isDownloadable() && !audio_item.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code. PendingIntents with
                            // the same code and an equal intent would match an existing one, and
                            // with flags 0 it would keep that one's older extras, such as a
                            // different track index.
                            int code = IdGenerator.nextRequestCode();
                            Playlist current_playlist = playlist;
                            String title = audio_item.title;
                            Intent play_intent = new Intent("com.cymelin.alghayte.audio.action.PLAY", null, this,
                                    AudioService.class);
                            play_intent.putExtra("com.cymelin.alghayte.extra.TRACK_INDEX", id);
                            play_intent.putExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);
                            if (current_playlist != null) {
                                play_intent.putExtra("com.cymelin.alghayte.extra.PLAYLIST_ID", current_playlist.id);
                            }
                            play_intent.putExtra("com.cymelin.alghayte.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio624360_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                play_intent.putExtra("com.cymelin.alghayte.extra.TITLE", title);
                            }
                            Intent load_intent = Audio624360_PlaylistManager.createLoadIntent(this, "Audio624360_playlist.json");
                            play_intent.putExtra("com.cymelin.alghayte.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextRequestCode(), load_intent, 0));
                            // A null PendingIntent is reported to the user as a failure to start
                            // the audio service, and no download is requested.
                            PendingIntent pending_play_intent = PendingIntent.getService(this, code, play_intent, 0);
                            if (pending_play_intent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audio_item.uri, false, true, pending_play_intent);
                                } else {
                                    Intent download_intent = new Intent("com.cymelin.alghayte.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download_intent.putExtra("com.cymelin.alghayte.extra.FROM_URI", audio_item.uri);
                                    download_intent.putExtra("com.cymelin.alghayte.extra.AUTOPLAY", true);
                                    download_intent.putExtra("com.cymelin.alghayte.extra.AUTOPLAY_INTENT",
                                            pending_play_intent);
                                    startService(download_intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Group 14 is handled exactly like play-downloaded.
                case 14:
                case PLAY_DOWNLOADED_GROUP: {
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds. The service's resume position and resume flag are cleared before
                // the intent is sent.
                case PAUSE_GROUP: {
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.resumePosition = 0;
                            audioService.setShouldResume(false);

                            Intent pause_intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(pause_intent);
                        }
                    }
                    break;
                }
                case STOP_GROUP: {
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.resumePosition = 0;
                            audioService.setShouldResume(false);

                            Intent stop_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(stop_intent);
                        }
                    }
                    break;
                }
                // Reset rewinds the player and clears the stored progress when the row is current.
                // For any other row only the cached progress is cleared, and only if the cache
                // service is bound. The list is redrawn only when one of these happened.
                case RESET_GROUP: {
                    boolean refresh = false;
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.resumePosition = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            refresh = true;
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(id), 0);
                                refresh = true;
                            }
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deleting the cached file falls back to a DELETE intent carrying the URI when the
                // cache service is not bound.
                case CACHE_DELETE_GROUP: {
                    if (playlist != null) {
                        AudioItem audio_item = playlist.getItem(id);
                        if (audio_item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audio_item.uri);
                            } else {
                                Intent delete_intent = new Intent("com.cymelin.alghayte.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                delete_intent.putExtra("com.cymelin.alghayte.extra.FROM_URI", audio_item.uri);
                                this.startService(delete_intent);
                            }
                        }
                    }
                    break;
                }
                // The REQUEST_SET_*_AND_SHOW sound types passed below are reused
                // as permission request codes. Without WRITE_SETTINGS the user is asked first, and
                // type and track wait in pendingType and pendingTrack.
                case RINGTONE_GROUP: {
                    // Each sound type is gated by the same flag that decides whether its entry is
                    // added in onCreateItemContextMenu. Without write-settings permission, the
                    // request is parked until the user answers.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_SET_RINGTONE_AND_SHOW, id);
                        } else {
                            requestWriteSettings(REQUEST_SET_RINGTONE_AND_SHOW, id);
                        }
                    }
                    break;
                }
                case NOTIFICATION_GROUP: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_SET_NOTIFICATION_AND_SHOW, id);
                        } else {
                            requestWriteSettings(REQUEST_SET_NOTIFICATION_AND_SHOW, id);
                        }
                    }
                    break;
                }
                case ALARM_GROUP: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_SET_ALARM_AND_SHOW, id);
                        } else {
                            requestWriteSettings(REQUEST_SET_ALARM_AND_SHOW, id);
                        }
                    }
                    break;
                }
                case TRACK_INFO_GROUP: {
                    // Track Info menu item.
                    if (playlist != null) {
                        AudioItem audio_item = playlist.getItem(id);
                        if (audio_item != null) {
                            // Storing the item and showing the progress dialog is what starts the
                            // fetch. onPrepareDialog reads pendingItem and launches the matching
                            // metadata task.
                            Audio624360.this.pendingItem = audio_item;
                            Audio624360.this.showDialog(DIALOG_PROGRESS_GETTING_METADATA);
                        }
                    }
                    break;
                }
                // Shares nowPlayingText for the row. When the row has neither a title nor a URI,
                // the generic listening_to message with the app name is used instead.
                case SHARE_GROUP: {
                    if (shareMenuEnabled) {
                        Intent share_intent = null;
                        if (playlist != null) {
                            AudioItem audio_item = playlist.getItem(id);
                            if (audio_item != null) {
                                String message = nowPlayingText(audio_item);
                                if (message.length() == 0) {
                                    String app_name = AppNameUtils.getAppName(this, appNameResId);
                                    message = getString(R.string.listening_to, app_name);
                                }
                                share_intent = new Intent(android.content.Intent.ACTION_SEND);
                                share_intent.setType("text/plain");
                                share_intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Audio624360.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio624360.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share_intent != null) {
                            startActivity(share_intent);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group consumes the selection, even when one of the guards above
            // made it do nothing.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);

        // Must run before the restore code below, which calls setTrackTitle, and before onStart,
        // which registers receivers on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio624360_activity_title);

        // The control strip is a ViewStub. With NO_ID as the inflated id, ViewStub keeps the id
        // the inflated root has in its own layout instead of overwriting it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID); // Set the id to View.NO_ID so that the root ViewGroup is included.
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All controls send their clicks to onClick, which switches on the view id. Controls
        // missing from the layout are simply not wired.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(Audio624360.this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(Audio624360.this);
        }

        ImageButton prev_button = (ImageButton)this.findViewById(R.id.prev);
        if (prev_button != null) {
            prev_button.setOnClickListener(this);
        }
        ImageButton next_button = (ImageButton)this.findViewById(R.id.next);
        if (next_button != null) {
            next_button.setOnClickListener(this);
        }
        ImageButton shuffle_indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffle_indicator != null) {
            shuffle_indicator.setOnClickListener(this);
        }
        ImageButton repeat_indicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeat_indicator != null) {
            repeat_indicator.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter updates do not change its own size.
        // The frequent notifyDataSetChanged calls then redraw rows without a full relayout.
        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameUtils.getAppNameResId(this);
        }

        // saved_showing_info also becomes true when a metadata fetch was in progress. In either
        // case the load below uses a maximum age of 0 instead of one day.
        boolean saved_showing_info = false;
        if (saved_instance_state != null) {
            showingTrackInfo = saved_instance_state.getBoolean("ShowingTrackInfo");
            lastBadUrl = saved_instance_state.getString("LastBad7Html");
            pendingItem = (AudioItem)saved_instance_state.getParcelable("GettingTrackInfo");

            Audio624360.this.trackInfoTitle = saved_instance_state.getString("TrackInfoTitle");
            Audio624360.this.trackInfoAlbum = saved_instance_state.getString("TrackInfoAlbum");
            Audio624360.this.trackInfoArtist = saved_instance_state.getString("TrackInfoArtist");
            Audio624360.this.trackInfoYear = saved_instance_state.getString("TrackInfoYear");
            Audio624360.this.trackInfoShoutcast = saved_instance_state.getString("TrackInfoShoutcast");
            Audio624360.this.trackInfoDescription = saved_instance_state.getString("TrackInfoDescription");
            Audio624360.this.trackInfoScrollY = saved_instance_state.getInt("TrackInfoScrollY", 0);

            // Restoring the title here shows the old text before the service binds and
            // refreshSeekBar decides what the title should be.
            statusText = saved_instance_state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner request, the refresh flag and expandability come back from the bundle.
            // The manager branch below relies on the restored playlistExpandable when the bundle
            // exists.
            startProgressWhenReady = saved_instance_state.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = saved_instance_state.getBoolean("NeedRefreshAction");
            playlistExpandable = saved_instance_state.getBoolean("PlaylistIsExpandable");

            saved_showing_info = showingTrackInfo;
            if (pendingItem != null) {
                saved_showing_info = true;
            }
        }

        // AutoPlayTrack is a row index to start once the playlist and service are ready. -1 means
        // none. refreshList or the connection callback consume it.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnLoad = false;

        // While the manager is already loading or expanding, no second request is sent, and the
        // activity waits for its broadcast. Expandability is computed here only on a fresh start,
        // because otherwise it was restored above.
        if (Audio624360_PlaylistManager.isLoadingOrExpanding(this)) {
            if (saved_instance_state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio624360_track_types, R.array.Audio624360_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Wait for broadcasts from playlist manager instead of loading playlist immediately.
            if (Audio624360_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // An expandable playlist is loaded from its saved file with a one-day maximum age, or
            // 0 when track info was showing. A non-expandable one is built synchronously, and the
            // list is filled immediately.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio624360_track_types, R.array.Audio624360_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(showingTrackInfo || saved_showing_info ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // The expander reads the titles, descriptions, files and types from parallel
                // resource arrays under a fixed per-activity path.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(Audio624360.this);
                pe.path = "Audio624360/playlist_" + "1072162" + "_" + "841869" + "_" + "624360";
                Playlist.PlaylistExpander expander = pe.fromResources(Audio624360.this, R.array.Audio624360_track_files,
                        R.array.Audio624360_track_titles, R.array.Audio624360_track_descriptions,
                        R.array.Audio624360_track_types);

                // Modes come from the stored preferences first, so the freshly built list starts
                // in the user's last shuffle and repeat choice.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = Audio624360.this.getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front, even
        // when nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme take its colours from the toolbar theme attribute.
        // onToolbarSwatchReady calls it again later with the real text colour.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Managed dialogs are created once per id and cached by the activity. onPrepareDialog
            // runs on every showDialog call, and removeDialog discards the cached copy so the next
            // show builds a new one.
            case DIALOG_TRACK_INFO: {
                // Kept so onPrepareDialog can fill the fields and onSaveInstanceState can read the
                // description's scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Both ways of closing the dialog clear showingTrackInfo. The next save then
                    // stores false, and a recreated activity does not reopen track info.
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }

            case DIALOG_PROGRESS_GETTING_METADATA: {
                ProgressDialog progress_dialog = new ProgressDialog(this);
                dialog = progress_dialog;
                progress_dialog.setMessage(getString(R.string.getting_track_info));
                progress_dialog.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the item and removes the dialog, so the next
                // request builds a fresh one and runs onPrepareDialog again. If no task is
                // running, only the default dismissal happens.
                progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_GETTING_METADATA);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menu_inflater = this.getMenuInflater();
        menu_inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the item is always shown as an action with the share icon.
        // Otherwise it is removed from the menu.
        if (shareOptionEnabled) {
            MenuItem share_item = menu.findItem(R.id.share);
            if (share_item != null) {
                share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share_item != null) {
                    share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share_item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists. Its reference is kept so
        // startRefreshSpinner and stopRefreshSpinner can expand and collapse its action view.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Apply a spinner that was requested before the menu existed.
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu_inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch keeps its listener from acting on a destroyed activity. The service
        // reference is kept through onStop and cleared only here, and the blink timer is stopped.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                // With a track loaded in the service, the message is listening_to with the
                // now-playing text plus the link when it is shareable. Otherwise it is built from
                // the playlist's current row. The generic app message is the last fallback.
                String message = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String song_name = audioService.getNowPlayingText();
                    if ((song_name != null) && (song_name.length() > 0) && !song_name.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, song_name);
                    }
                    AudioItem current_item = audioService.getCurrentItem();
                    if ((current_item != null) && current_item.isShareableLink()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += current_item.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        message = nowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    String app_name = AppNameUtils.getAppName(this, appNameResId);
                    message = getString(R.string.listening_to, app_name);
                }

                Intent share_intent = new Intent(android.content.Intent.ACTION_SEND);
                share_intent.setType("text/plain");
                share_intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(share_intent);
                handled = true;
                break;
            }

            // The scroll position is saved first, because refreshList restores it when the
            // expanded playlist arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(Audio624360.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Shuffle choices leave handled false, so after changing the mode the selection is
            // also passed to the superclass.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Repeat choices need a playlist. Without one, the mode is not changed and the item
            // goes to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stop_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stop_intent);
                }
                handled = true;
                break;
            }
        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll row, player state and current track are written on every pause, so
        // restoreListPosition finds the last row even after the process has been killed.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog_in) {
        super.onPrepareDialog(id, dialog_in);

        switch (id) {
            // Each optional section (artist, album, year, stream status, description) shows its
            // heading, divider and text only when its text is non-empty. The title falls back to a
            // placeholder when it is empty.
            case DIALOG_TRACK_INFO: {
                if (this.showingTrackInfo && (this.trackInfoView != null)) {
                    TextView text_view = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (text_view != null) {
                        text_view.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View label_view = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line_view = this.trackInfoView.findViewById(R.id.artist_line);
                    text_view = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (label_view != null) {
                            label_view.setVisibility(View.VISIBLE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.VISIBLE);
                        }
                        if (text_view != null) {
                            text_view.setText(trackInfoArtist);
                            text_view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label_view != null) {
                            label_view.setVisibility(View.GONE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.GONE);
                        }
                        if (text_view != null) {
                            text_view.setVisibility(View.GONE);
                        }
                    }

                    label_view = this.trackInfoView.findViewById(R.id.album_heading);
                    line_view = this.trackInfoView.findViewById(R.id.album_line);
                    text_view = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (label_view != null) {
                            label_view.setVisibility(View.VISIBLE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.VISIBLE);
                        }
                        if (text_view != null) {
                            text_view.setText(trackInfoAlbum);
                            text_view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label_view != null) {
                            label_view.setVisibility(View.GONE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.GONE);
                        }
                        if (text_view != null) {
                            text_view.setVisibility(View.GONE);
                        }
                    }

                    label_view = this.trackInfoView.findViewById(R.id.year_heading);
                    line_view = this.trackInfoView.findViewById(R.id.year_line);
                    text_view = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (label_view != null) {
                            label_view.setVisibility(View.VISIBLE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.VISIBLE);
                        }
                        if (text_view != null) {
                            text_view.setText(trackInfoYear);
                            text_view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label_view != null) {
                            label_view.setVisibility(View.GONE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.GONE);
                        }
                        if (text_view != null) {
                            text_view.setVisibility(View.GONE);
                        }
                    }

                    label_view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line_view = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    text_view = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (label_view != null) {
                            label_view.setVisibility(View.VISIBLE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.VISIBLE);
                        }
                        if (text_view != null) {
                            text_view.setText(trackInfoShoutcast);
                            text_view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label_view != null) {
                            label_view.setVisibility(View.GONE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.GONE);
                        }
                        if (text_view != null) {
                            text_view.setVisibility(View.GONE);
                        }
                    }

                    label_view = this.trackInfoView.findViewById(R.id.description_heading);
                    line_view = this.trackInfoView.findViewById(R.id.description_line);
                    text_view = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (label_view != null) {
                            label_view.setVisibility(View.VISIBLE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.VISIBLE);
                        }
                        if (text_view != null) {
                            text_view.setText(trackInfoDescription);
                            text_view.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new description text has
                            // been laid out. A scroll applied earlier would be limited by the old
                            // content height.
                            final ScrollView scrollview = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, Audio624360.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (label_view != null) {
                            label_view.setVisibility(View.GONE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.GONE);
                        }
                        if (text_view != null) {
                            text_view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_PROGRESS_GETTING_METADATA: {
                // Picks a task by item kind. A live stream uses MetadataFetchTask, an asset uses
                // AssetMetadataTask on the opened file, and anything else uses RemoteMetadataTask.
                // Each one ends by clearing pendingItem and removing this dialog.
                final AudioItem item = Audio624360.this.pendingItem;
                // A null pendingItem means nothing is waiting, and the dialog is removed below.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // When the URL equals lastBadUrl, no fetch runs and the dialog is shown with
                        // an empty result.
                        if (isNewBadUrl(item.uri)) {
                            Audio624360.this.pendingItem = item;
                            MetadataFetchTask.LoadListener listener = new Audio624360LoadListener(Audio624360.this, item);

                            MetadataFetchTask metadata_task = new MetadataFetchTask(listener);
                            Audio624360.this.metadataTask = metadata_task;
                            metadata_task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        Audio624360.this.pendingItem = item;
                        TrackInfoListener listener = new Audio624360TrackInfoListener(Audio624360.this, item);

                        if (item.isAsset()) {
                            AssetMetadataTask asset_task = new AssetMetadataTask(listener);
                            Audio624360.this.metadataTask = asset_task;
                            try {
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
                                // With a null or empty folder, the URI itself is the asset path.
                                String base_filename = item.uri;
                                String audio_folder = Audio624360.this.playlist != null ? Audio624360.this.playlist.folder : null;
                                String filename = base_filename;
                                if ((audio_folder != null) && !"".equals(audio_folder)) {
                                    filename = audio_folder + "/" + base_filename;
                                }
                                AssetFileDescriptor asset_file_descriptor = Audio624360.this.getAssets().openFd(filename);
                                asset_task.execute(new AssetFileDescriptor[]{asset_file_descriptor});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the task and item are dropped,
                                // and a runnable built from the item is posted to the handler, so
                                // the progress dialog does not wait forever.
                                e.printStackTrace();
                                Audio624360.this.metadataTask = null;
                                Audio624360.this.pendingItem = null;
                                if (Audio624360.this.handler != null) {
                                    Audio624360.this.handler.post(new Audio624360ShowTrackInfoRunnable(Audio624360.this, item));
                                }
                            }
                        } else {
                            RemoteMetadataTask remote_task = new RemoteMetadataTask(listener);
                            Audio624360.this.metadataTask = remote_task;
                            remote_task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Removal is posted rather than done directly, because this code runs while
                    // the dialog is being prepared for display.
                    if (Audio624360.this.handler != null) {
                        Audio624360.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Prevent lingering.
                                Audio624360.this.removeDialog(DIALOG_PROGRESS_GETTING_METADATA);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle_mode_item = menu.findItem(R.id.shuffle_mode);
        if (shuffle_mode_item != null) {
            final SubMenu sub_menu = shuffle_mode_item.getSubMenu();
            if (sub_menu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry. The repeat submenu
                // below checks off unless the mode is ONE_TRACK or ALL_TRACKS.
                int item_id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = sub_menu.findItem(item_id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeat_mode_item = menu.findItem(R.id.repeat_mode);
        if (repeat_mode_item != null) {
            final SubMenu sub_menu = repeat_mode_item.getSubMenu();
            if (sub_menu != null) {

                Playlist.RepeatMode mode = getRepeatMode();
                // Use OFF as the default repeat mode.
                int item_id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        item_id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        item_id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = sub_menu.findItem(item_id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int request_code, String[] permissions, int[] results) {
        // Request codes here are the sound types that requestSetSound passed as permission codes.
        // A grant starts the set-sound service for pendingTrack. The pending pair is cleared
        // afterwards in every case, including codes handled by the superclass.
        switch (request_code) {
            case REQUEST_SET_RINGTONE_AND_SHOW: {
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_NOTIFICATION_AND_SHOW: {
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_ALARM_AND_SHOW: {
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(request_code, permissions, results);
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from stopped, the manager's stored status chooses the action. EXPANDED runs
        // the expansion again, SAVED reloads the file with a one-day age, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio624360_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle saved_instance_state) {
        super.onRestoreInstanceState(saved_instance_state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle out_state) {
        super.onSaveInstanceState(out_state);

        // Keys must match those read back in onCreate. pendingItem is written only when set, so a
        // missing key restores as null.
        if (pendingItem != null) {
            out_state.putParcelable("GettingTrackInfo", pendingItem);
        }
        out_state.putString("LastBad7Html", lastBadUrl);
        out_state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is showing.
        // Otherwise the last stored trackInfoScrollY is saved unchanged.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                out_state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out_state.putString("TrackInfoTitle", trackInfoTitle);
        out_state.putString("TrackInfoAlbum", trackInfoAlbum);
        out_state.putString("TrackInfoArtist", trackInfoArtist);
        out_state.putString("TrackInfoYear", trackInfoYear);
        out_state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out_state.putString("TrackInfoDescription", trackInfoDescription);

        out_state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        out_state.putBoolean("NeedRefreshAction", refreshNeeded);
        out_state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out_state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type from the podcast preferences on every start. The intents below
        // send player type 0 regardless of this value.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceConnecting blocks a second bind while the first callback is still pending. Both
        // services are bound together here and unbound together in onStop.
        if (!serviceConnected && !serviceConnecting) {
            serviceConnecting = true;

            Intent start_intent = new Intent("com.cymelin.alghayte.audio.action.START", null, this, AudioService.class);
            start_intent.putExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);
            bindService(start_intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null. onStop unregisters and nulls all
        // three, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter iff = new IntentFilter("com.cymelin.alghayte.broadcast.STATE_CHANGED");
            iff.addAction("com.cymelin.alghayte.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iff.addAction("com.cymelin.alghayte.broadcast.POSITION_CHANGED");
            iff.addAction("com.cymelin.alghayte.broadcast.TRACK_CHANGED");
            iff.addAction("com.cymelin.alghayte.broadcast.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, iff);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter iff = new IntentFilter("com.cymelin.alghayte.SetRingtoneService.RINGTONE_SET");
            iff.addAction("com.cymelin.alghayte.SetRingtoneService.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iff);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter iff = new IntentFilter("com.cymelin.alghayte.Audio624360.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iff.addAction("com.cymelin.alghayte.Audio624360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iff.addAction("com.cymelin.alghayte.Audio624360.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iff.addAction("com.cymelin.alghayte.Audio624360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iff.addAction("com.cymelin.alghayte.Audio624360.PlaylistManager.broadcast.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iff);
            }
        }

        // Syncs the controls immediately. When the service binds later, the connection callback
        // calls refreshSeekBar again with real state.
        refreshSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if ((playlistExpandable) && !Audio624360_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling ends the row loop at the next check and stops onPostExecute from redrawing
        // the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both connections are released whether or not a bind finished, and the flags are reset so
        // the next onStart binds again.
        if (serviceConnected || serviceConnecting) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceConnected = false;
            serviceConnecting = false;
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

        // View references are dropped so the next start looks them up again. statusText keeps the
        // title text, and the spinner is collapsed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this activity's playlist to the service and starts from its current
            // index, or from index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent play_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    play_intent.putExtra("com.cymelin.alghayte.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    play_intent.putExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);
                    startService(play_intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause_intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(pause_intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stop_intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only while it holds this playlist.
                // Otherwise only the local selection moves, and the list is redrawn to show it.
                if (isCurrentPlaylistPlaying()) {
                    Intent prev_intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(prev_intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent next_intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(next_intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes, and the new state is
                // confirmed with a toast.
                Playlist.ShuffleMode current_shuffle_mode = this.getShuffleMode();
                if (current_shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, confirming each
                // step with a toast.
                Playlist.RepeatMode current_repeat_mode = this.getRepeatMode();
                switch (current_repeat_mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    private String getSoundTypeName(int sound_type) {
        String sound_type_name;

        // Maps a RingtoneManager type to its display word. Any other type throws
        // IllegalArgumentException, so callers must pass one of the three sound types.
        switch (sound_type) {
            case RingtoneManager.TYPE_ALARM: {
                sound_type_name = getString(R.string.alarm_sound);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                sound_type_name = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                sound_type_name = getString(R.string.ringtone);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + sound_type);
            }
        }

        return sound_type_name;
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName class_name, IBinder service) {
            // The binder exposes the service through serviceReference. The result is null-checked
            // below before any calls on it.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceConnected = true;

            // If the player is already playing, update the controls to match it.
            refreshSeekBar();
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // If the service holds no tracks, it takes this activity's playlist. If it already
            // holds the same playlist, the activity switches to the service's instance so both
            // share one current index and order. A different playlist in the service is left
            // alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist service_playlist = audioService.getPlaylist();
                    if ((service_playlist == null) || (0 == service_playlist.size())) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setShouldResume(false);
                    } else {
                        if (playlist.isSamePlaylist(service_playlist)) {
                            playlist = service_playlist;
                            audioService.resumePosition = 0;
                            audioService.setShouldResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(service_playlist);
                            }
                        }
                    }

                    // A requested autoplay row takes precedence over playOnLoad. Both are cleared
                    // after starting, so a rebind does not start playback a second time.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playOnLoad = false;
                    } else if (playOnLoad) {
                        playTrack(0);
                        playOnLoad = false;
                    }
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName class_name) {
            // Only the flag is cleared. audioService keeps pointing at the old object until
            // onDestroy, and the next onStart binds again.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName class_name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // The cache service is pointed at the shared cache file and asked to merge and delete
            // this activity's own file before the sync task reads any records.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio624360_cache.dat");

            // A new sync task is started on every bind, with its activity set before execute.
            // onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio624360.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName class_name) {
            // cacheBound and cacheCallback are reset, but audioCacheService keeps its last
            // reference.
            cacheBound = false;
            cacheCallback = null;
        }
    };

    private AudioCacheApi cacheCallback;
    private boolean serviceConnected = false;
    private boolean serviceConnecting = false;
    /**
     * Each tick flips the current-time label between visible and invisible. stopBlinking makes it
     * visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    private static final int DIALOG_TRACK_INFO = 2;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Context-menu group ids matched in onContextItemSelected. onCreateItemContextMenu adds items
     * from groups 1, 2, 3, 4 and 6.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int PLAY_DOWNLOADED_GROUP = 15;
    private static final int DOWNLOAD_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int CACHE_DELETE_GROUP = 19;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int RESET_GROUP = 18;
    /**
     * Dialog ids for showDialog. The progress dialog and the track-info dialog must keep different
     * values.
     */
    private static final int DIALOG_PROGRESS_GETTING_METADATA = 3;
    /**
     * These three values serve as sound types in requestSetSound and as permission request codes
     * in onRequestPermissionsResult, so they must stay distinct.
     */
    private static final int REQUEST_SET_RINGTONE_AND_SHOW = 1;
    private static final int REQUEST_SET_NOTIFICATION_AND_SHOW = 2;
    private static final int REQUEST_SET_ALARM_AND_SHOW = 3;
    /**
     * Request code for the write-settings screen. It is kept apart from the values 1 to 3 that
     * onRequestPermissionsResult handles.
     */
    private static final int REQUEST_WRITE_SETTINGS_AND_SHOW = 50;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Overwritten by applyTheme in onCreate before the controls are tinted.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Set-sound requests check this first. The storage state string must equal MEDIA_MOUNTED
     * exactly.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text. Title "T" with album "A" and artist "B" gives "T (A, B)"; a remote
     * item adds " " and its URL. Without a title only the URL is used. The result is wrapped in
     * the listening_to string, and is empty when nothing was found.
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean has_album = (album != null) && (album.length() > 0);
                boolean has_artist = (artist != null) && (artist.length() > 0);
                boolean has_year = (year != null) && (year.length() > 0);
                // Without album, artist or year the bare title is used. With only a year "2001",
                // "T" becomes "T (2001)".
                if (has_album || has_artist || has_year) {
                    String suffix = title + " (";
                    if (has_album) {
                        suffix += album;
                        if (has_artist) {
                            suffix += ", " + artist;
                        }
                        if (has_year) {
                            suffix += ", " + year;
                        }
                    } else if (has_artist) {
                        suffix += artist;
                        if (has_year) {
                            suffix += ", " + year;
                        }
                    } else if (has_year) {
                        suffix += year;
                    }
                    suffix += ")";

                    title = suffix;
                }

                // The link is appended in both cases. A title-only item "T" with a shareable link
                // "u" gives "T u".
                if (item.isShareableLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String link_url = item.uri;
                if ((link_url != null) && (link_url.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        // An item without a title or URI yields an empty string, which callers treat as the signal
        // to use the generic app message.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the request as pending, then checks storage permission. If it is missing, it asks
     * (with an explanation dialog when the system wants a rationale) and returns, leaving the pair
     * for onRequestPermissionsResult. If granted, it starts the set-sound service immediately and
     * clears the pair.
     */
    private void requestSetSound(int sound_type, int item_index) {
        this.pendingType = sound_type;
        this.pendingTrack = item_index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch(button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType holds the sound type here, so it doubles as
                                        // the request code that onRequestPermissionsResult
                                        // switches on.
                                        ActivityCompat.requestPermissions(Audio624360.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                // Permission hasn't been denied yet, so request it.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        sound_type);
            }
            // Returns without clearing the pending pair. The permission answer still needs it.
            return;
        }

        switch (sound_type) {
            case REQUEST_SET_RINGTONE_AND_SHOW:
                this.startSetRingtone(item_index, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_AND_SHOW:
                this.startSetRingtone(item_index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM_AND_SHOW:
                this.startSetRingtone(item_index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        this.pendingType = -1;
        this.pendingTrack = -1;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant. Dismissing
     * by back or outside touch goes to cancel_listener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener click_listener,
            DialogInterface.OnCancelListener cancel_listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, click_listener);
        builder.setNegativeButton(android.R.string.cancel, click_listener);
        builder.setOnCancelListener(cancel_listener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private int pendingType = -1;
    private int pendingTrack = -1;

    /**
     * On OK, the system write-settings screen opens for this package. The answer returns to
     * onActivityResult under REQUEST_WRITE_SETTINGS_AND_SHOW, which resumes the pending request if
     * permission was granted.
     */
    private void requestWriteSettings(final int type, final int index) {
        this.pendingType = type;
        this.pendingTrack = index;

        this.showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.cymelin.alghayte"));
                                Audio624360.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_AND_SHOW);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio624360.this.pendingType = -1;
                                Audio624360.this.pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio624360.this.pendingType = -1;
                        Audio624360.this.pendingTrack = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean can_write = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                can_write = false;
            }
        }

        return can_write;
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony present for the ringtone type. Each failure shows its own toast and stops.
     * Otherwise the set-sound service receives the item, folder and type.
     */
    private void startSetRingtone(int item_index, int ringtone_type) {
        if (Audio624360.isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audio_item = null;
                if (this.playlist.isValidIndex(item_index)) {
                    audio_item = this.playlist.getItem(item_index);
                }

                if (audio_item != null) {
                    if (audio_item.type.isLiveStream()) {
                        String sound_type_name = this.getSoundTypeName(ringtone_type);
                        sound_type_name = this.getString(R.string.unable_to_set_live_stream, sound_type_name);
                        Toast.makeText(this, sound_type_name, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony. Notification and alarm sounds can be
                    // set on devices without a phone.
                    if (!hasCellular() && (ringtone_type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cymelin.alghayte.SetRingtoneService.AUDIO_ITEM", audio_item);
                    intent.putExtra("com.cymelin.alghayte.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.cymelin.alghayte.SetRingtoneService.RINGTONE_TYPE", ringtone_type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String sound_type_name = this.getSoundTypeName(ringtone_type);
            sound_type_name = this.getString(R.string.unable_to_set_no_external_storage, sound_type_name);
            Toast.makeText(this, sound_type_name, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Row to start once a playlist and the service are both ready, read from the launching intent.
     * -1 means none.
     */
    private int autoPlayTrack = -1;

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle_button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle_button != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffle_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle_button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                // Shuffle on changes only the tint and keeps the drawable already on the button.
                case SHUFFLE: {
                    shuffle_button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffle_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle_button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local list and, when bound, to the service's list. The mode is then
     * stored under PLAYLIST_MODE, which getShuffleMode reads before any playlist value.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist service_playlist;
        if (audioService != null) {
            service_playlist = audioService.getPlaylist();
        } else {
            service_playlist = null;
        }
        // The service list is shuffled again only when there is no local playlist, or hasSameOrder
        // reports that its order differs from the local list's.
        if (service_playlist != null) {
            service_playlist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !service_playlist.hasSameOrder(playlist))) {
                service_playlist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // commit writes synchronously, so the stored mode is in place before any following
        // getShuffleMode call.
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Repeat goes through the service's setter, then the local list, the icon and the REPEAT_MODE
     * preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     *  在这里应用主题，主要更改文本框和按钮的颜色
     */
    private void applyTheme(int toolbar_text_color) {
        // -1 means the active colour is the contrast of the toolbar theme colour. Otherwise the
        // given toolbar text colour is used directly.
        if (toolbar_text_color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getThemeColor(this, toolbarTheme);
                activeColor = ThemeUtils.getContrastColor(activeColor);
            }
        } else {
            activeColor = toolbar_text_color;
        }

        // The inactive tint blends the toolbar colour with the active colour. When the theme has
        // no toolbar attribute, it stays equal to the active colour.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbar_color = ThemeUtils.getThemeColor(this, toolbarTheme);
            inactiveColor = ThemeUtils.blend(toolbar_color, activeColor);
        }

        // Update play, pause, prev and next buttons.
        ImageView control_view = (ImageView)findViewById(R.id.play);
        if (control_view != null) {
            control_view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        control_view = (ImageView)findViewById(R.id.pause);
        if (control_view != null) {
            control_view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track_title = (TextView)findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(activeColor);
        }
        TextView current_time = (TextView)findViewById(R.id.time_current);
        if (current_time != null) {
            current_time.setTextColor(activeColor);
        }
        ImageView prev_next_view = (ImageView)findViewById(R.id.prev);
        if (prev_next_view != null) {
            prev_next_view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        prev_next_view = (ImageView)findViewById(R.id.next);
        if (prev_next_view != null) {
            prev_next_view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle_view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle_view != null) {
            shuffle_view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat_view = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat_view != null) {
            repeat_view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total_time = (TextView)findViewById(R.id.time_total);
        if (total_time != null) {
            total_time.setTextColor(activeColor);
        }
    }

    /**
     * Self-rescheduling one-second tick. It stops once the service is not playing, the seek bar
     * reference is null, or the service is gone. refreshSeekBar starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 is the service's value for no position, and the label shows "0:00" for
                    // it.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update again in a second.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private boolean blinkState;

    private int displayRotation = -1;

    /**
     * Sets the local current index, then asks the service to play that row. The item comes from
     * the adapter, so if the adapter has no item there or the service is not bound, nothing is
     * sent.
     */
    private void playTrack(int track_index) {
        if (playlist != null) {
            playlist.setCurrentIndex(track_index);
        }

        // recyclerView is the view assigned in onCreate and is used here without a null check.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audio_item = (adapter != null) ?
                (AudioItem)adapter.getItem(track_index) : null;

        if ((audio_item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setShouldResume(false);

            Intent play_intent = new Intent(audioService.getPlayAction(), null, Audio624360.this, audioService.getClass());
            play_intent.putExtra("com.cymelin.alghayte.extra.TRACK_INDEX", track_index);
            this.startService(play_intent);

            // Nulling the view makes refreshSeekBar treat the title as unset and take the new
            // now-playing text from the service.
            trackTitleView = null;
            if (!serviceConnected) {
                serviceConnecting = true;
                bindService(play_intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whatever its playback state, including
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Negative indexes such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public void onItemClick(int item_index) {
        if (item_index < 0) {
            return;
        }

        playTrack(item_index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row index as its item id and the action as its group id. Track info is
     * offered only when the item exists, and the ringtone entry also requires telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu context_menu, int item_index) {
        if ((playlist != null) && playlist.isValidIndex(item_index)) {
            AudioItem audio_item = playlist.getItem(item_index);
            if (audio_item != null) {
                context_menu.setHeaderTitle(audio_item.title);
                context_menu.add(TRACK_INFO_GROUP, item_index, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                context_menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A device without a TelephonyManager counts as having cellular here, so the ringtone
            // entry is still offered.
            if (ringtoneMenuEnabled && hasCellular()) {
                context_menu.add(RINGTONE_GROUP, item_index, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                context_menu.add(NOTIFICATION_GROUP, item_index, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                context_menu.add(ALARM_GROUP, item_index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                context_menu.add(SHARE_GROUP, item_index, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Looks the label up on first use, so calls made before the controls are inflated are ignored
     * safely.
     */
    private void setCurrentTimeText(String txt) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(txt);
        }
    }

    /**
     * Exactly one of play and pause is shown. Pause appears only when playing is true and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean match = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (match) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (match) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, not through the
     * intent.
     */
    private void savePlaylist() {
        Intent save_intent = new Intent("com.cymelin.alghayte.Audio624360.PlaylistManager.action.SAVE", null,
                this, Audio624360_PlaylistManager.class);
        save_intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME",
                "Audio624360_playlist.json");
        // Must be set before startService, so the slot already holds this list when the SAVE
        // request is handled.
        Audio624360_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(save_intent);
    }

    private void startRefreshSpinner() {
        // Without a menu item yet, remember to start the spinner once the menu exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a menu created later does not start the spinner again.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * max_age is passed in milliseconds. Callers pass one day, or 0 when track info was showing at
     * creation.
     */
    private void loadPlaylist(long max_age) {
        Intent load_intent = new Intent("com.cymelin.alghayte.Audio624360.PlaylistManager.action.LOAD", null,
                this, Audio624360_PlaylistManager.class);
        load_intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME",
                "Audio624360_playlist.json");
        load_intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
        this.startService(load_intent);
    }

    /**
     * Builds an unexpanded Playlist with the current modes and stores it in the manager's slot
     * before sending EXPAND. The intent names the four resource arrays, and the receiver handles
     * the PLAYLIST_EXPANDED or ERROR broadcast that follows.
     */
    private void expandPlaylist() {
        Intent expand_intent = new Intent("com.cymelin.alghayte.Audio624360.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio624360_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio624360/playlist_" + "1072162" + "_" + "841869" + "_" + "624360";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = this.getClass().getName();
        // Must precede startService so the manager finds this list when the EXPAND request
        // arrives.
        Audio624360_PlaylistManager.setCurrentPlaylist(pe.build());

        expand_intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILES_RES_ID", R.array.Audio624360_track_files);
        expand_intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio624360_track_titles);
        expand_intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio624360_track_descriptions);
        expand_intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio624360_track_types);
        expand_intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", "Audio624360_playlist.json");
        // SAVE_AFTER_EXPANDING is the reason the PLAYLIST_EXPANDED branch does not call
        // savePlaylist.
        expand_intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(expand_intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into it, then restores the
     * scroll row. With the service bound, a pending autoplay row or playOnLoad starts playback
     * only if the service is stopped, or paused on a different playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio624360));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Without a playlist or a bound service, autoPlayTrack and playOnLoad stay set, so the
        // connection callback can act on them later.
        if ((playlist != null) && (audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same_playlist)) {
                    this.playTrack(autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (playOnLoad) {
                boolean same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same_playlist)) {
                    this.playTrack(0);
                }
            } else {
                return;
            }

            // Only play default on load first time.
            this.playOnLoad = false;
        }
    }

    /**
     * Hands a newly built or loaded list to the service while keeping the service's current track
     * selected. If the service holds an unrelated playlist, nothing changes. If it holds this very
     * object, only the player state is copied.
     */
    private void mergePlaylist(Playlist new_playlist) {
        if ((audioService != null) && (new_playlist != null)) {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null) {
                // Only a separate copy of the same playlist needs its index carried over.
                if (service_playlist != playlist) {
                    if (!service_playlist.isSamePlaylist(new_playlist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist.
                    int index = service_playlist.getCurrentIndex();
                    // The service's old index is reused if it still points at its current item.
                    // For example, if index 3 matches, the new list selects 3. Otherwise the item
                    // is searched in the new list, first by identity and then by URI, and an
                    // unmatched index leaves the selection unchanged.
                    if ((index == -1) || !AudioItem.areSame(service_playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current_item = audioService.getCurrentItem();
                        if (current_item != null) {
                            index = new_playlist.indexOf(current_item);
                            if (index == -1) {
                                index = new_playlist.indexOfUri(current_item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (new_playlist.isValidIndex(index)) {
                        new_playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's playback state before the service adopts it.
                new_playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(new_playlist);
            audioService.resumePosition = 0;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        // getSavedShuffleMode returns SEQUENTIAL when nothing is stored, so the playlist and
        // service fallbacks run only when no preferences object is available.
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
        Playlist.RepeatMode mode = getSavedRepeatMode();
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

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int value = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(value);
            }
        }
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String mode_string = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // A stored name that matches no ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.ShuffleMode.valueOf(mode_string);
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String mode_string = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(mode_string);
        }

        return mode;
    }

    /**
     * Shuffle and repeat live in one fixed preferences file, while the scroll row uses the
     * activity's own getPreferences file.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.cymelin.alghayte.AudioActivity", MODE_PRIVATE);
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int value = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is returned when no row is fully visible, and 0 is stored instead.
            if (value == RecyclerView.NO_POSITION) {
                value = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", value);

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
     * Only PHONE_TYPE_NONE counts as no phone. A missing TelephonyManager is treated as having
     * cellular.
     */
    private boolean hasCellular() {
        TelephonyManager telephony_manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephony_manager == null) ||
                telephony_manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Null or empty messages are ignored. The shared toast is created once with empty text and
     * then has its text replaced.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * True for any non-null URL that differs from lastBadUrl. A null URL never qualifies, so no
     * live-stream fetch runs for it.
     */
    private boolean isNewBadUrl(String url) {
        return ((url != null) && !url.equals(lastBadUrl));
    }

    /**
     * The name is resolved inside the cache service's directory. The result is false when the
     * service is unbound or the name is null or empty.
     */
    private boolean isCachedFileAvailable(String file_name) {
        return (audioCacheService != null) && (file_name != null) && (file_name.length() > 0) &&
                new File(audioCacheService.getCacheDirectory(), file_name).exists();
    }

    /**
     * Called when a metadata fetch ends. The task and item are cleared at once, and all view work
     * is posted to the handler created with the activity.
     */
    void showTrackInfo(final AudioItem item, final LoadResult load_result) {
        this.metadataTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio624360.this.removeDialog(DIALOG_PROGRESS_GETTING_METADATA);
                    // The comparison with LoadResult.empty() is by identity. With a real result,
                    // the title gets the song title after a blank line, and the stream section
                    // lists status, listeners and bitrate.
                    if ((load_result != null) && (load_result != LoadResult.empty())) {
                        String separator = System.getProperty("line.separator");

                        if (load_result.getSongTitle().length() > 0) {
                            Audio624360.this.trackInfoTitle = item.title + separator + separator + load_result.getSongTitle();
                        } else {
                            Audio624360.this.trackInfoTitle = item.title;
                        }
                        Audio624360.this.trackInfoShoutcast = getString(load_result.streamStatus != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, load_result.currentListeners,
                                        load_result.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, load_result.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, load_result.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, load_result.bitrate);
                    } else {
                        Audio624360.this.trackInfoTitle = item.title;
                        Audio624360.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    // The description comes from the item itself.
                    Audio624360.this.trackInfoArtist = "";
                    Audio624360.this.trackInfoAlbum = "";
                    Audio624360.this.trackInfoYear = "";
                    Audio624360.this.trackInfoDescription = item.description;
                    Audio624360.this.trackInfoScrollY = 0;
                    Audio624360.this.showingTrackInfo = true;
                    Audio624360.this.showDialog(DIALOG_TRACK_INFO);
                    Audio624360.this.isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Finds the seek bar again on every call. When the service holds this playlist, the bar is
     * enabled and set from the duration and position. Otherwise every control shows the idle state
     * with the no-track title.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);

        if (seekBar != null) {
            // isCurrentPlaylistPlaying also checks that audioService is not null, so the calls
            // inside are guarded.
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // If the track isn't already set, such as when just binding to the service,
                    // set the track name.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        // Fills in the title only when it looks unset: no view yet, no text yet,
                        // or the no-track placeholder.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total_pos = audioService.getDuration();
                    if (total_pos != -1) {
                        setTotalTimeText(TimeFormatter.format(total_pos));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update again in a second.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // A drag by the user moves the service only while it holds this playlist,
                        // but the time label follows the drag either way. Programmatic updates are
                        // ignored.
                        if (fromUser && (audioService != null)) {
                            if (Audio624360.this.isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            // Update position on screen if changed by user.
                            Audio624360.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The idle state also redraws the list, so no row stays highlighted as current.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                this.setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Update active row in list to signal that no current track is playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Unlike refreshSeekBar, this keeps an existing seek bar reference and touches only the
     * progress and the current time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();

                // Ensure that the current time is visible.
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText is updated even when no view is found, so the saved title and the comparisons
     * against the no-track string stay current.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String txt) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(txt);
        }
    }

    /**
     * ONE_TRACK switches to the single-track drawable with the active tint. ALL_TRACKS uses the
     * plain drawable with the active tint, and OFF uses it with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);

        if (iv != null) {
            switch (mode) {
                case OFF: {
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
}
