/*
 * Receives the stream metadata lookup result for one item and passes it to
 * Audio624359.showTrackInfo. A failed lookup with code -3 or -1 stores the URL in the activity's
 * lastBadUrl.
 */
package com.cymelin.alghayte;

final class Audio624359LoadListener implements MetadataFetchTask.LoadListener {
	final Audio624359 outer;
	final AudioItem item;

	Audio624359LoadListener(final Audio624359 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override public final void onLoaded(final LoadResult result) {
		outer.showTrackInfo(item, result);
	}

	/**
	 * Only error codes -3 and -1 keep the URL in lastBadUrl. Other codes leave it unchanged.
	 */
	@Override public final void onError(final String url, final int code) {
		if (code == -3 ||
			code == -1) {
			outer.lastBadUrl = url;
		}
	}
}
