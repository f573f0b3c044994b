package com.cymelin.alghayte;

/**
 * Passes a ShoutcastInfoTask result for one item back to the activity.
 */
final class AudioItemCallback implements ShoutcastInfoTask.LoadCallback {
	final Audio624350 audio;
	final AudioItem item;
	
	AudioItemCallback(Audio624350 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(Track track) {
		audio.playTrack(item, track);
	}

	@Override
	public final void onLoadError(String html, int error) {
		switch(error) {
			case -3:
			// Only error codes -1 and -3 keep the html in lastBadHtml; other codes are ignored.
			case -1: audio.lastBadHtml = html; break;
			default: break;
		}
	}
	
}
