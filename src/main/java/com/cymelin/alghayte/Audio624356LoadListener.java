/*
 * Forwards the outcome of a metadata fetch for one audio item to Audio624356: a loaded result goes
 * to showTrackInfo together with the item stored at construction, and some failures record the
 * failing URL.
 */
package com.cymelin.alghayte;

// Receives the result of loading the track information of an audio item.
final class Audio624356LoadListener implements MetadataFetchTask.LoadListener {

	final Audio624356 audio;

	final AudioItem item;

	Audio624356LoadListener(Audio624356 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// The URL is kept only for error codes -3 and -1; other errors are dropped.
		if (code == -3 || code == -1) {
			audio.lastBadUrl = url;
		}
	}
}
