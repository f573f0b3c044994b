package com.cymelin.alghayte;

/**
 * Only statuses -3 and -1 record the URL in lastBadUrl; any other error status is ignored.
 */
final class Audio624352$16 implements MetadataFetchTask.LoadListener {
    final Audio624352 activity;
    final AudioItem item;

    Audio624352$16(Audio624352 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoadResult(LoadResult loadResult) {
        Audio624352.access$3300(this.activity, this.item, loadResult);
    }

    @Override
    public final void onLoadError(String badUrl, int status) {
        // Only statuses -3 and -1 store badUrl; other statuses leave lastBadUrl unchanged.
        if (status == -3 || status == -1) {
            this.activity.lastBadUrl = badUrl;
        }
    }
}
