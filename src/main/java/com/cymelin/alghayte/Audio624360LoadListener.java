package com.cymelin.alghayte;

/**
 * Hands a loaded track to the activity; on failure the page text is kept only for codes -3 and -1.
 */
final class Audio624360LoadListener implements MetadataFetchTask.LoadListener {
    Audio624360LoadListener(final Audio624360 parent, final AudioItem param) {
	activity =  parent;
	item = param;
    }

    // MetadataFetchTask.LoadListener
    @Override
    public final void onLoaded(final LoadResult track) {
	activity.showTrackInfo(item, track);
    }

    @Override
    public final void onError(final String html, final int code) {
        if ((code == -3) || (code == -1)) {
	    activity.lastHtml = html;
	}
    }

    final AudioItem item;
    final Audio624360 activity;
}
