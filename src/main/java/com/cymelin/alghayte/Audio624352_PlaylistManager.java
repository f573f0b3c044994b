/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread,
 * handling one request intent at a time. LOAD, EXPAND and SAVE intents are dispatched in
 * onHandleIntent, and each outcome is reported as a local broadcast whose action begins with
 * getActionPrefix(). Every status change is written both to a volatile field and to private
 * SharedPreferences, so other components can poll it through the static getStatus, isLoading,
 * isExpanding and isBusySaving helpers. A CANCEL intent is intercepted in onStartCommand on the
 * main thread and flags the running loader or expander without waiting for the queued work.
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

public class Audio624352_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance. It is replaced by a successful LOAD or
     * EXPAND or by setCurrentPlaylist, and it is the input that EXPAND and SAVE work on.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so LOAD and EXPAND intents still
     * queued in this instance after a cancel end as CANCELLED_LOADING or CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These three fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile PlaylistStatus status;

    public Audio624352_PlaylistManager() {
        super("Audio624352_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, since that check needs
     * maxAgeMillis > 0. The one-day default in onHandleIntent applies only to intents that carry
     * no MAX_AGE extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.cymelin.alghayte.Audio624352.PlaylistManager.action.LOAD", null, context, Audio624352_PlaylistManager.class);
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the built playlist only when the load ends FRESH. STALE, NOT_FOUND, ERROR_LOADING
     * and a cancelled load all return null and leave the matching status behind for the caller to
     * report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The time is taken before the file is read, so the age is measured from the
                // moment the request started.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    // Example: with a one-day limit of 86,400,000 ms and a save time 90,000,000 ms
                    // before now, elapsed exceeds the limit, so the status becomes STALE and no
                    // playlist is built. A save time after now gives a negative elapsed, which
                    // also counts as STALE.
                    long elapsed = now - this.playlistLoader.savedTimeMillis;
                    // A saved playlist older than the allowed age (or dated in the future) is stale
                    if (maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistLoader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Reads the persisted status, so it can be called from any component without a running
     * service. When the key is absent it returns UNKNOWN, and valueOf needs the stored string to
     * match a constant name exactly.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.cymelin.alghayte.Audio624352.PlaylistManager", Context.MODE_PRIVATE);
        if (!(preferences == null || !preferences.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each broadcast action is this prefix plus a suffix, such as "broadcast.PLAYLIST_SAVED", and
     * receivers must register for the full string.
     */
    public static String getActionPrefix() {
        return "com.cymelin.alghayte.Audio624352.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or an empty or null filename with ERROR_SAVING before any writing.
     * Otherwise it moves through SAVING to SAVED or ERROR_SAVING and broadcasts either
     * PLAYLIST_SAVED or ERROR with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader built around the playlist does the writing. Storing it in the field lets
        // onDestroy and a CANCEL find it while the write runs.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader != null) {
            try {
                this.playlistLoader.writePlaylist(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field serves this instance's broadcasts, and the preference serves the static queries.
     * commit() writes synchronously, so a query made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences("com.cymelin.alghayte.Audio624352.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status name, which tells the receiver which kind of
     * failure happened. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and also as busy saving in isBusySaving, so callers of
        // either check also wait for an expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this instance, and onCreate runs before any intent
        // reaches onHandleIntent.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is left running while the status is SAVING. Otherwise a loader still
        // loading or saving is marked STOPPED, and an expander still adding tracks or building is
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
            this.playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isAddingTracks() || this.playlistExpander.isBuilding())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Intent broadcastIntent;
            if ("com.cymelin.alghayte.Audio624352.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME");
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, intent.getLongExtra("com.cymelin.alghayte.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
                // The LOAD counts as cancelled if the service flag is set, the loader was
                // cancelled, or an expander left over from an earlier EXPAND in this instance
                // reports cancelled.
                if (!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled())) {
                    if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                        // A null playlist here means the load ended as STALE, NOT_FOUND or
                        // ERROR_LOADING. That status is sent in the PLAYLIST_NOT_LOADED broadcast
                        // below.
                        if (playlist != null) {
                            if (playlist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                // The loaded playlist becomes the shared current playlist before
                                // the broadcast goes out, so receivers reading
                                // getCurrentPlaylist() see it.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.localBroadcastManager.sendBroadcast(broadcastIntent);
                                return;
                            }
                            return;
                        }
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        broadcastIntent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", filename);
                        this.localBroadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if ("com.cymelin.alghayte.Audio624352.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion works on whatever playlist is current when the intent is handled. If
                // there is none, the branch at the end reports ERROR_EXPANDING with neither a
                // filename nor an id.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    String playlistId = originalPlaylist.id;
                    String filename = intent.getStringExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME");
                    boolean save;
                    // Example: a null filename with SAVE_AFTER_EXPANDING true still sets save,
                    // because "".equals(null) is false. savePlaylist then rejects the null
                    // filename with ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.cymelin.alghayte.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        save = true;
                    } else {
                        save = false;
                    }
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.path);
                            if (this.playlistExpander != null) {
                                // Callers must supply all four array resource ids, because the
                                // default of 0 is not a valid resource id for getStringArray.
                                String[] files = resources.getStringArray(intent.getIntExtra("com.cymelin.alghayte.PlaylistManager.extra.FILES_RES_ID", 0));
                                String[] titles = resources.getStringArray(intent.getIntExtra("com.cymelin.alghayte.PlaylistManager.extra.TITLES_RES_ID", 0));
                                String[] descriptions = resources.getStringArray(intent.getIntExtra("com.cymelin.alghayte.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0));
                                String[] types = resources.getStringArray(intent.getIntExtra("com.cymelin.alghayte.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0));
                                // The expanded playlist keeps the expand, shuffle and repeat modes
                                // and the owner class name of the original.
                                this.playlistExpander.expandMode = originalPlaylist.expandMode;
                                this.playlistExpander.shuffleMode = originalPlaylist.shuffleMode;
                                this.playlistExpander.repeatMode = originalPlaylist.repeatMode;
                                this.playlistExpander.ownerClassName = originalPlaylist.ownerClassName;
                                expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a partly built playlist from a
                    // cancelled expander is not published.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // The status becomes EXPANDED, AudioService is notified, the shared
                        // playlist is replaced and the broadcast is sent, all before any save. A
                        // following save then overwrites the status with SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.cymelin.alghayte.Audio624352.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets the status again, either to SAVING or, if currentPlaylist is
                // null or the filename is empty, to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME"));
            } else if ("com.cymelin.alghayte.Audio624352.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be busy, so a CANCEL takes effect on
        // the current request at once instead of waiting in the queue.
        if (!(intent == null || !"com.cymelin.alghayte.Audio624352.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still handed on to IntentService and queued, and onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
