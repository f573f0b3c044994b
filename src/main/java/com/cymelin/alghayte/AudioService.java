/*
 * Owns a single MediaPlayer and drives it through Preparing, Playing, Paused and Stopped, copying
 * each state into the shared Playlist and a STATE_CHANGED broadcast. Commands arrive as start
 * intents handled in onStartCommand; a PLAY naming a playlist the service doesn't hold parks the
 * index, fires the caller's load intent, and resumes when the static onPlaylistLoaded callback
 * posts the loaded playlist to the main thread. Every track start goes through startCurrentTrack,
 * which releases the old player, picks a data source and prepares asynchronously; onPrepared
 * starts playback, onCompletion advances and onError stops.
 */
package com.cymelin.alghayte;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current track of the playlist it shares with the playlist screens, through
 * MediaPlayer: an "asset" track from the APK's assets under the playlist's folder, a downloaded
 * track from the cache, else its URL.
 * Screens bind it and send it the actions below; it reports back with local broadcasts, moves on
 * at the end of a track by the playlist's repeat and shuffle modes, and shows a now-playing
 * notification that reopens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names are sent as the STATE extra via name(), so renaming a constant changes what
     * receivers see.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.cymelin.alghayte.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String BROADCAST_PREFIX = "com.cymelin.alghayte.broadcast.";
    private static final String EXTRA_PREFIX = "com.cymelin.alghayte.extra.";
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_player";

    /** The running service, for the playlist managers' static calls. */
    private static AudioService instance;

    /**
     * Where the next prepared track starts when shouldResume is set; STOP keeps the position of
     * the track it stops. Screens clear both before they start a track themselves.
     */
    public int resumePosition;
    /**
     * Cleared by onPrepared after one use, so a resume position applies to a single track start.
     */
    private boolean shouldResume;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /** The track the player holds; the playlist's current index may already name another. */
    private AudioItem playerItem;
    /**
     * Set by startCurrentTrack for each track: true only when the data source is the item's own
     * uri rather than an asset or a cached file.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so the static playlist callbacks, which may run on any thread,
     * touch service fields only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // A PLAY for a playlist this service doesn't hold waits for that playlist to be loaded.
    private String waitingPlaylistId;
    /**
     * -1 means no index; the value is passed as is to setCurrentIndex when the playlist arrives.
     */
    private int waitingTrackIndex = -1;
    /**
     * The caller's PendingIntent that loads the playlist; onPlaylistExpanded sends it again so the
     * load re-reads the playlist after its save.
     */
    private PendingIntent waitingLoadIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only if it still points here, so an older instance's destroy cannot
        // unset a newer one.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O; IMPORTANCE_LOW keeps the ongoing
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Pauses only from Playing; a PAUSE during Preparing is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            // The position is read before stop() releases the player, because afterwards hasTrack
            // is false and getPosition returns -1; stopping at 42000 ms makes the next prepared
            // track start at 42000 ms unless a screen clears the flag.
            if (hasTrack()) {
                resumePosition = getPosition();
                shouldResume = true;
            }
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            startCurrentTrack();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            startCurrentTrack();
        }
        // Not sticky: if the system kills the service, it is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player and leaves the foreground before the static reference is cleared.
        stop();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // A PLAY naming another playlist, or arriving before any is held, does not play now: it
        // records the request and sends the load intent, and onPlaylistLoaded finishes it.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitingPlaylistId = playlistId;
            waitingTrackIndex = index;
            waitingLoadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            sendWaitingLoadIntent();
            return;
        }
        // Without a playlist id and without a held playlist there is nothing to play.
        if (playlist == null) {
            return;
        }
        // Resumes a paused track instead of restarting it when the PLAY names no index or names
        // the item the player holds; paused on index 3, a PLAY with 3 resumes and a PLAY with 4
        // starts track 4 afresh.
        if (state == PlaybackState.Paused
                && (index == -1 || AudioItem.areSame(playerItem, playlist.getItem(index)))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // An invalid index such as -1 keeps the current track, and falls back to the first only
        // when the playlist has none chosen.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.setCurrentIndex(0);
        }
        startCurrentTrack();
    }

    private void sendWaitingLoadIntent() {
        if (waitingLoadIntent != null) {
            try {
                waitingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                broadcastError(e.toString());
            }
        }
    }

    /** A saved playlist was read; a PLAY that waits for it starts now. Any thread. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The static is read once, so the posted Runnable works on the service seen now even if
        // instance changes before it runs.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the playlist awaited by the last PLAY is taken; clearing
                    // waitingPlaylistId keeps a second load of the same id from restarting
                    // playback.
                    if (loaded.id != null && loaded.id.equals(service.waitingPlaylistId)) {
                        service.waitingPlaylistId = null;
                        service.setPlaylist(loaded);
                        // The parked index is applied first; if it yields no current item,
                        // startCurrentTrack stops instead of playing.
                        loaded.setCurrentIndex(service.waitingTrackIndex);
                        service.startCurrentTrack();
                    }
                }
            });
        }
    }

    /**
     * The playlist was expanded and is about to be saved. A PLAY that waits for it loads it again:
     * the load is queued behind the save, so it reads the expanded playlist.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (expanded.id != null && expanded.id.equals(service.waitingPlaylistId)) {
                        service.sendWaitingLoadIntent();
                    }
                }
            });
        }
    }

    private void startCurrentTrack() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        // The old player is released before anything else, so two players never play at once, and
        // also when there is no new item.
        releasePlayer();
        if (item == null) {
            stop();
            return;
        }
        // Remembers which track this player holds, for PLAY's resume check, since the playlist's
        // current index can change without the player.
        playerItem = item;
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        // A track without a title shows its uri instead, both in the broadcast and in the
        // notification.
        nowPlayingText = item.title != null && !item.title.isEmpty() ? item.title : item.uri;
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Looked up at each start, so a download finished since the last track is used; with no
        // map the item plays from its uri.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioCacheMap.SHARED_FILE);
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder: folder "a" with uri "b.mp3"
                // opens "a/b.mp3", and an empty folder opens "b.mp3".
                String path = playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                // Offset and length are needed because an asset can be a region of the APK file
                // rather than a file of its own.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // Closed once setDataSource returns; the player has already taken the source.
                fd.close();
                streaming = false;
            } else if (cacheMap != null && cacheMap.isSaved(item.uri)) {
                player.setDataSource(cacheMap.getPath(item.uri));
                streaming = false;
            } else {
                // Anything else plays straight from its uri over the network.
                player.setDataSource(item.uri);
                streaming = true;
            }
            // Preparing and the foreground notification come before prepareAsync, so screens see
            // the state and the service is foreground while buffering.
            setState(PlaybackState.Preparing);
            startForeground(NOTIFICATION_ID, buildNotification());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset, bad uri or illegal player state leaves no player, and the error
            // names the track by its now-playing text.
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.unable_to_play, nowPlayingText));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Seeks only when a resume was asked for and the position is positive; the flags are reset
        // either way so the next track starts at 0.
        if (shouldResume && resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        shouldResume = false;
        resumePosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist picks the next track by its repeat and shuffle modes with TRACK_ENDED; when
        // it yields no item, startCurrentTrack stops.
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        startCurrentTrack();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and advance the playlist.
        stop();
        broadcastError(getString(R.string.unable_to_play, nowPlayingText));
        return true;
    }

    private void stop() {
        releasePlayer();
        // true also removes the notification.
        stopForeground(true);
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private Notification buildNotification() {
        PendingIntent contentIntent = null;
        // Without an owner class name the notification has no tap action.
        if (playlist.ownerClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras each time.
            contentIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the shared playlist so screens that read it directly agree with the
            // broadcasts.
            playlist.playerState = newState;
        }
        // PLAYER_TYPE is always 0 from this service.
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        // A stopped service reports no current item even though the playlist keeps its index.
        return playlist != null && state != PlaybackState.Stopped ? playlist.getCurrentItem() : null;
    }

    /** True while a track is loaded, so that its duration and position mean something. */
    public boolean hasTrack() {
        // Preparing is excluded because MediaPlayer's duration and position are not valid until
        // preparation ends.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** The track's length in ms, or -1 when unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** The position in the track in ms, or -1 when unknown. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the track comes over the network rather than from a file on the device. */
    public boolean isStreaming() {
        // streaming keeps the last track's value after a stop, hence the stopped check.
        return streaming && !isStopped();
    }

    /**
     * Seeks are dropped while preparing or stopped; the broadcast carries the requested position,
     * not where the player lands.
     */
    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Defaults when no playlist is held: OFF here and SEQUENTIAL for shuffle.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Screens set this together with resumePosition before a PLAY; onPrepared consumes both.
     */
    public void setShouldResume(boolean shouldResume) {
        this.shouldResume = shouldResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
