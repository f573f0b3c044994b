/*
 * Listener for the stream metadata lookup on Audio624360. Each instance is tied to one activity
 * and one item, both fixed at construction. A successful load passes that item and the result to
 * showTrackInfo.
 */
package com.cymelin.alghayte;

/**
 * Hands a loaded track to the activity; on failure the URL is kept only for codes -3 and -1.
 */
final class Audio624360LoadListener implements MetadataFetchTask.LoadListener {
    Audio624360LoadListener(final Audio624360 parent, final AudioItem item) {
	activity =  parent;
	this.item = item;
    }

    // MetadataFetchTask.LoadListener
    @Override
    public final void onLoaded(final LoadResult result) {
	activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int code) {
        if ((code == -3) || (code == -1)) {
	    activity.lastBadUrl = url;
	}
    }

    final AudioItem item;
    final Audio624360 activity;
}
