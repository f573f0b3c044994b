package com.cymelin.alghayte;

/**
 * Passes a MetadataFetchTask result for one item back to the activity.
 */
final class AudioItemCallback implements MetadataFetchTask.LoadListener {
	final Audio624350 audio;
	final AudioItem item;
	
	AudioItemCallback(Audio624350 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int error) {
		switch(error) {
			case -3:
			// Only error codes -1 and -3 keep the html in lastBadHtml; other codes are ignored.
			case -1: audio.lastBadHtml = html; break;
			default: break;
		}
	}
	
}
