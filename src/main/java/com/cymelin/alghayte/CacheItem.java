/*
 * A per-track record that is Serializable, so it can be written to disk and read back; fields
 * added or changed here affect entries already stored.
 */
package com.cymelin.alghayte;

import java.io.Serializable;

/**
 * One track's entry in the download cache: its state, whether its file is kept for offline play,
 * the name of that file in the cache directory and the position to resume from.
 */
public class CacheItem implements Serializable {
    /**
     * Fixed, so stored entries still read after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    /** READY means idle; whether a file is kept is told by saved, not by the state. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean saved;
    public String fileName = "";
    public int progress;

    /**
     * Returns a new entry each call, not a shared one, so callers may change it.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
