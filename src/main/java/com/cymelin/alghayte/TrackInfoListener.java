package com.cymelin.alghayte;

/**
 * Receives the tags an AssetMetadataTask or RemoteMetadataTask read, on the main thread.
 */
public interface TrackInfoListener {
    /** {@code info} is null when the file could not be read. */
    void onTrackInfo(TrackInfo info);
}
