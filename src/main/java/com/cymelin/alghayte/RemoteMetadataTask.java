/*
 * Reads a remote track's embedded tags on a worker thread with MediaMetadataRetriever and delivers
 * the TrackInfo, or null, through onPostExecute on the main thread.
 */
package com.cymelin.alghayte;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL and hands them to the listener on the main
 * thread: null when the file can't be read.
 */
public class RemoteMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public RemoteMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload that takes a header map is the one that accepts a remote URL; the empty
            // map sends no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on every path, so the retriever is released even after a failure.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
