/*
 * Removes dialog 3, then shows dialog 2 with the item's title and description, artist, album and
 * year taken from the TrackInfo (empty when it is null), and the scroll position reset to 0.
 */
package com.cymelin.alghayte;

final class MetadataLoadCallback implements TrackInfoListener {
	final Audio624350 audio;
	final AudioItem item;
	
	MetadataLoadCallback(Audio624350 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
