/*
 * Immutable snapshot of a stream's listener counts, bitrate and song title; the one shared empty
 * instance stands for no status yet.
 */
package com.cymelin.alghayte;

/**
 * A live stream's status as its server's /7.html page gives it. The screens tell "nothing known"
 * by comparing with {@link #empty()} by reference.
 */
public class LoadResult {
    /**
     * All zeros, yet a parsed result of all zeros is still not the empty one, because screens test
     * identity, not values.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the source is on the air. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * Package-private, so only code in this package can build a result.
     */
    LoadResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static LoadResult empty() {
        return EMPTY;
    }

    /** The title now on the air; empty, never null, when there is none. */
    public String getSongTitle() {
        return songTitle;
    }
}
