/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND adds resource-backed tracks to the current playlist and can save it, and
 * SAVE writes the current playlist. Each step records a PlaylistStatus both in a volatile field
 * and in private SharedPreferences, so the static helpers can report progress without a service
 * instance. Results go out as local broadcasts, and the static currentPlaylist carries the latest
 * loaded or expanded playlist between intents. A CANCEL intent is caught in onStartCommand on the
 * main thread, where it flags the running loader or expander.
 */
package com.cymelin.alghayte;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a background thread and
 * reports the results through local broadcasts.
 */
public class Audio624362_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;

    /**
     * These are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * This is static so it outlives a single service instance and is shared with the static
     * accessors; EXPAND and SAVE work on whatever it holds.
     */
    private static Playlist currentPlaylist;

    public Audio624362_PlaylistManager() {
        super("Audio624362_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness test in loadPlaylist, which only applies when
     * maxAgeMillisecs > 0, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.cymelin.alghayte.Audio624362.PlaylistManager.action.LOAD", null, context,
                Audio624362_PlaylistManager.class);
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null whenever no playlist was built: stale, not found, failed, or cancelled by the
     * loader (in that last case the status is left at LOADING and the caller reports the
     * cancellation).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is captured before the load starts, so the age is measured from when
                // loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = now - loader.savedTimeMillis;
                    // Example: with the 24-hour default of 86,400,000 ms, a file saved 90,000,000
                    // ms ago is STALE and yields null. A negative age, meaning a save time later
                    // than now, is treated as stale too.
                    if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it can receive a playlist whose request then ends as
                        // CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so callers in other components get the
     * last status written by any instance, or UNKNOWN if none was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences("com.cymelin.alghayte.Audio624362.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every action and broadcast name in this class starts with this string; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.cymelin.alghayte.Audio624362.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING, and the error broadcast carries the filename as given.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The wrapping loader replaces the field, so a cancel or destroy during the save acts
            // on this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.writePlaylist(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Both copies are updated together: the field feeds the broadcasts and onDestroy, and the
     * preference feeds readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cymelin.alghayte.Audio624362.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(
                "com.cymelin.alghayte.Audio624362.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it, and a receiver calling readStatus sees it.
                edit.commit();
            }
        }
    }

    /**
     * The extra carries the current status name, so each caller sets the status first.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cymelin.alghayte.Audio624362.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cymelin.alghayte.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            broadcast.putExtra(
                    "com.cymelin.alghayte.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this reads the preference, not an instance, so it works whether
     * or not the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast from the worker thread needs it; all results stay
        // inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop running work; a loader that is saving is left alone.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
        }
        if (expander != null && (expander.isAddingTracks() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one intent at a time, so a SAVE queued
        // after an EXPAND sees the expanded playlist.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.cymelin.alghayte.Audio624362.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the default is 24 hours, 86,400,000 ms; createLoadIntent
                // always supplies 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(
                        "com.cymelin.alghayte.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        (1000 * 60 * 60 * 24)); // Defaults to 24 hours.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins over a result. The expander test also counts an expander
                    // left cancelled by an earlier EXPAND in this instance.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.cymelin.alghayte.Audio624362.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load, so a failed load
                            // keeps the previous playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.cymelin.alghayte.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // This covers STALE, NOT_FOUND and ERROR_LOADING, and the status extra
                        // tells receivers which one applied.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.cymelin.alghayte.Audio624362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.cymelin.alghayte.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.cymelin.alghayte.Audio624362.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expanded = null;
                final String playlistId = original != null ? original.id : null;
                // All four IDs must name string-array resources. Absent extras default to 0, which
                // Resources cannot resolve.
                int filesResourceId =
                        intent.getIntExtra("com.cymelin.alghayte.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResourceId =
                        intent.getIntExtra("com.cymelin.alghayte.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResourceId =
                        intent.getIntExtra("com.cymelin.alghayte.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResourceId =
                        intent.getIntExtra(
                                "com.cymelin.alghayte.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename =
                        intent.getStringExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME");
                boolean save = false;
                // A missing filename is null, which passes this test. A requested save then ends
                // in savePlaylist's ERROR_SAVING branch.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra(
                            "com.cymelin.alghayte.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                // This catches a CANCEL that arrived before the expansion started, so the
                // resources are never read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, (original == null ? null : original.id));
                    return;
                } else if (original != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        expander =
                                new Playlist.PlaylistExpander(original.id, original.path);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResourceId);
                            final String[] titles = resources.getStringArray(titlesResourceId);
                            final String[] descriptions =
                                    resources.getStringArray(descriptionsResourceId);
                            final String[] trackTypes =
                                    resources.getStringArray(trackTypesResourceId);
                            // The modes and owner are copied so the expanded playlist keeps the
                            // original's playback settings.
                            expander.expandMode = original.expandMode;
                            expander.shuffleMode = original.shuffleMode;
                            expander.repeatMode = original.repeatMode;
                            expander.ownerClassName = original.ownerClassName;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
                // even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.cymelin.alghayte.Audio624362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist makes a later SAVE, or the save just below,
                        // write the expanded version.
                        currentPlaylist = expanded;
                        broadcast.putExtra("com.cymelin.alghayte.PlaylistManager.extra.PLAYLIST_ID",
                                expanded.id);
                        broadcastManager.sendBroadcast(broadcast);

                    }
                    // The save runs after the EXPANDED broadcast, so the status moves on from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.cymelin.alghayte.Audio624362.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME");
                // If nothing has been loaded or expanded yet, currentPlaylist is null and this
                // ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent would only reach it
            // after the running job finished. Nothing in this class clears cancelled, so it stays
            // set for the rest of this instance.
            if ("com.cymelin.alghayte.Audio624362.PlaylistManager.action.CANCEL".equals(action)) {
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
        // The CANCEL intent is still queued by super; onHandleIntent matches no action for it and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
