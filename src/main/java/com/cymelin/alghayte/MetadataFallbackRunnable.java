/*
 * Removes dialog 3, drops the pending task and item, then shows dialog 2 with the item's title and
 * description and every other track-info field empty.
 */
package com.cymelin.alghayte;

final class MetadataFallbackRunnable implements Runnable {
	final Audio624350 audio;
	final AudioItem item;
	
	MetadataFallbackRunnable(Audio624350 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingItem = null;
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
