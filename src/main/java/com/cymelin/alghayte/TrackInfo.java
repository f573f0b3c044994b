/*
 * Copies three tags from a MediaMetadataRetriever once, when the object is built. The fields are
 * final, so pointing the retriever at another file later leaves an existing instance unchanged.
 * Only this package can create one, because the constructor is package-private.
 */
package com.cymelin.alghayte;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file that the track-info dialog shows; a tag the file lacks is null.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags of the file the retriever was set to. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
