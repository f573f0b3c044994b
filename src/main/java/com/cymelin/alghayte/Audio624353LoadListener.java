/*
 * Passes MetadataFetchTask results to Audio624353. A load goes to postTrackInfo with the item
 * fixed at construction, and an error may store its URL in the activity's lastBadUrl field.
 */
package com.cymelin.alghayte;

/**
 * Only statuses -3 and -1 record the URL in lastBadUrl; any other error status is ignored.
 */
final class Audio624353LoadListener implements MetadataFetchTask.LoadListener {
    final Audio624353 activity;
    final AudioItem item;

    Audio624353LoadListener(Audio624353 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        this.activity.postTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the URL; other codes leave lastBadUrl unchanged.
        if (code == -3 || code == -1) {
            this.activity.lastBadUrl = url;
        }
    }
}
