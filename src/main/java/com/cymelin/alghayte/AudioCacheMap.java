/*
 * Holds per-uri download state (state, progress, saved flag, file name) in insertion order and
 * serializes itself as a whole to a private app file. Every read and write of items goes through
 * the map's lock. Listeners are called after the lock is released. Getters never create entries.
 * Setters create a missing entry through entry, which may evict the oldest entry. Listeners are
 * transient, so a loaded map has none until they are set again.
 */
package com.cymelin.alghayte;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries, keyed by the track's uri, as kept in one cache map file. Its files
 * lie in one directory in the app's storage. Safe to use from several threads; past its maximum
 * size the oldest entry is dropped and its file deleted.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * With a maximum size of 0, every new entry pushes the size past 0 and is evicted at once.
     * Setters therefore write to a detached entry, and reads keep returning defaults.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /** The map file that the playlist screens share. */
    static final String SHARED_FILE = "audio_cache.dat";
    /** Set by AudioCacheService once it has a context. */
    static String directory = "";

    private final int maxSize;
    /**
     * Insertion order is the eviction order: the first key put is the first evicted. Updating an
     * existing entry does not move it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    transient AudioCacheApi.StatusListener statusListener;
    transient DeleteListener deleteListener;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        // A file holding an unknown class or a class other than AudioCacheMap is reported as an
        // IOException, so callers handle only IOException.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }

    void save(Context context, String filename) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(this);
        }
    }

    /**
     * Serialization takes the map's lock, so items cannot change while save is writing them.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Callers get a copy, so they cannot change an entry outside the lock. A missing key gives
        // CacheItem.empty() rather than null.
        return item == null ? CacheItem.empty() : copy(item, new CacheItem());
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        // The listener is called after the lock is released, even when the state was already the
        // same.
        statusChanged(key, state);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = entry(key);
            item.progress = progress;
            item.state = state;
        }
        statusChanged(key, state);
    }

    /**
     * Unlike setProgressAndStatus, this tells no listener about the change.
     */
    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public synchronized boolean isSaved(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    public synchronized void setSaved(String key, boolean saved) {
        entry(key).saved = saved;
    }

    public synchronized String getName(String key) {
        CacheItem item = items.get(key);
        return item == null ? "" : item.fileName;
    }

    /** The full path of the key's file; "" when it has none. */
    public synchronized String getPath(String key) {
        String name = getName(key);
        return name.length() == 0 ? "" : new File(directory, name).getPath();
    }

    public synchronized void setPath(String key, String path) {
        // Only the last name segment is kept. For example, "/x/y/song.mp3" is stored as
        // "song.mp3", and getPath rebuilds the full path under directory.
        entry(key).fileName = new File(path).getName();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A path in the cache directory named after the uri's last segment, numbered when another
     * entry or file already has that name. The key's own file may be written over.
     */
    public synchronized String createPath(String fromUri) {
        // A missing or empty last segment falls back to "audio". A '/' would make the name a
        // subdirectory, so it becomes '_'. A leading dot, as in ".ogg", counts as no extension
        // because dot must be above 0.
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "audio";
        name = name.replace('/', '_');
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        CacheItem own = items.get(fromUri);
        String unique = name;
        // If song.mp3 and song-1.mp3 are taken by other entries or files, the loop tries song.mp3,
        // then song-1.mp3, and returns a path ending in song-2.mp3.
        for (int i = 1; isTaken(unique, own); i++)
            unique = stem + "-" + i + extension;
        return new File(directory, unique).getPath();
    }

    private boolean isTaken(String name, CacheItem own) {
        // The key's own current file name is free to reuse, even when that file exists.
        if (own != null && name.equals(own.fileName))
            return false;
        // A file on disk counts as taken even when no entry names it.
        if (new File(directory, name).exists())
            return true;
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName))
                return true;
        }
        return false;
    }

    /** Copies the other map's entries into this one, over entries with the same key. */
    public void merge(AudioCacheMap other) {
        // The other map's entries are copied under its own lock first and then written under this
        // map's lock. The two locks are never held together.
        Map<String, CacheItem> entries = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                entries.put(entry.getKey(), copy(entry.getValue(), new CacheItem()));
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet())
                copy(entry.getValue(), entry(entry.getKey()));
        }
    }

    private static CacheItem copy(CacheItem from, CacheItem to) {
        to.state = from.state;
        to.saved = from.saved;
        to.fileName = from.fileName;
        to.progress = from.progress;
        return to;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // Eviction happens only on insert and removes one entry, so the size never stays above
            // maxSize.
            if (items.size() > maxSize)
                evictOldest();
        }
        return item;
    }

    private void evictOldest() {
        // The first entry the iterator returns is the oldest insertion. The map cannot be empty
        // here because an entry was just put.
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        Map.Entry<String, CacheItem> entry = oldest.next();
        oldest.remove();
        final String fromUri = entry.getKey();
        final String path = new File(directory, entry.getValue().fileName).getPath();
        // The file is deleted only if the entry named one and that file exists. The delete runs in
        // a FileDeleteTask, and deleteListener is read when the task finishes, not now.
        if (entry.getValue().fileName.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public void onFinished(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onDeleted(fromUri, path, success);
                }
            }).execute(path);
        }
    }

    private void statusChanged(String key, CacheItem.CacheState state) {
        // Copying the field to a local keeps the null check and the call on the same listener.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }
}
