/*
 * Performs one tag read in the background. doInBackground reads only the first descriptor, and
 * onPostExecute passes its result, which may be null, to the listener given at construction.
 */
package com.cymelin.alghayte;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from the descriptor of its asset, which it closes, and hands
 * them to the listener on the main thread: null when the file can't be read.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the read to this asset's bytes inside the file that the
            // descriptor opens.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // This runs on success and on failure alike. An IOException on close is printed and
            // the result is kept.
            try {
                retriever.release();
                file.close();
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
