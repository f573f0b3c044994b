/*
 * Receives tag lookup results for one item and shows them in Audio624359's track-info dialog. The
 * item always supplies title and description, and the lookup, when present, supplies artist, album
 * and year. The stream statistics field is always cleared, and the pending task and item are
 * dropped before dialog 2 replaces progress dialog 3.
 */
package com.cymelin.alghayte;

final class Audio624359TrackInfoListener implements TrackInfoListener {
	final Audio624359 outer;
	final AudioItem item;

	Audio624359TrackInfoListener(final Audio624359 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Closes dialog 3, resets the fields, then shows dialog 2. Title and description always come
	 * from the item. A null trackInfo leaves artist, album and year empty.
	 */
	@Override public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		outer.showDialog(2);
	}
}
