package com.cymelin.alghayte;

/**
 * Only statuses -3 and -1 record the URL in lastBadHtml; any other error status is ignored.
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
    public final void onError(String badUrl, int status) {
        // Only statuses -3 and -1 store badUrl; other statuses leave lastBadHtml unchanged.
        if (status == -3 || status == -1) {
            this.activity.lastBadHtml = badUrl;
        }
    }
}
