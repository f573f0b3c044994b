/*
 * Posted work that opens Audio624359's track-info dialog when there is no lookup data. It removes
 * progress dialog 3, drops the pending task and item, fills the fields from the item alone, resets
 * the scroll offset and shows dialog 2.
 */
package com.cymelin.alghayte;

final class Audio624359ShowTrackInfoRunnable implements Runnable {
	final Audio624359 outer;
	final AudioItem item;

	Audio624359ShowTrackInfoRunnable(final Audio624359 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's title and description. Every other field is left empty.
	 */
	@Override public final void run() {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
