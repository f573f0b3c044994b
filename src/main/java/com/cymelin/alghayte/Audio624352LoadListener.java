/*
 * Passes MetadataFetchTask results to Audio624352. A load goes to showTrackInfo together with the
 * item fixed at construction, and an error may store its URL in the activity's lastBadUrl field.
 */
package com.cymelin.alghayte;

/**
 * Only codes -3 and -1 record the URL in lastBadUrl; any other error code is ignored.
 */
final class Audio624352LoadListener implements MetadataFetchTask.LoadListener {
    final Audio624352 activity;
    final AudioItem item;

    Audio624352LoadListener(Audio624352 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        this.activity.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the URL; other codes leave lastBadUrl unchanged.
        if (code == -3 || code == -1) {
            this.activity.lastBadUrl = url;
        }
    }
}
