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
	public final void onError(String url, int code) {
		switch(code) {
			case -3:
			// Only error codes -1 and -3 keep the URL in lastBadUrl; other codes are ignored.
			case -1: audio.lastBadUrl = url; break;
			default: break;
		}
	}
	
}
