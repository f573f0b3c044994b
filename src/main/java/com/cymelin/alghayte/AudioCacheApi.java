/*
 * Declares only a nested listener type. AudioCacheMap calls onStatusChanged after setStatus and
 * setProgressAndStatus.
 */
package com.cymelin.alghayte;

/**
 * The download cache as its screens see it; AudioCacheService implements it. A listener hears of
 * every change of a track's cache state.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState state);
    }
}
