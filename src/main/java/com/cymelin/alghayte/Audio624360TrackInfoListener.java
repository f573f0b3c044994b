/*
 * Listener for tag lookups on Audio624360, tied to one item. When the lookup returns, it drops the
 * finished metadataTask and takes title and description from the item. Artist, album and year come
 * from the result. The stream statistics are cleared and the scroll offset is reset, so the dialog
 * opens at the top. pendingItem is cleared only after every field is set.
 */
package com.cymelin.alghayte;

/**
 * Fills the activity's track-info fields from the lookup and opens dialog 2 after removing
 * progress dialog 3.
 */
final class Audio624360TrackInfoListener implements TrackInfoListener {
    Audio624360TrackInfoListener(final Audio624360 parent, final AudioItem item) {
	activity =  parent;
	this.item = item;
    }

    // TrackInfoListener
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
	// Progress dialog
	activity.removeDialog(3);
	activity.metadataTask = null;
	activity.trackInfoTitle = item.title;
	// A null result still opens the dialog, with artist, album and year set to empty strings, not
	// null.
	if (trackInfo != null) {
	    activity.trackInfoArtist = trackInfo.artist;
	    activity.trackInfoAlbum = trackInfo.album;
	    activity.trackInfoYear = trackInfo.year;
	}
	else {
	    activity.trackInfoArtist = "";
	    activity.trackInfoAlbum = "";
	    activity.trackInfoYear = "";
	}
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = item.description;
	activity.trackInfoScrollY = 0;
	activity.showingTrackInfo = true;
	activity.pendingItem = null;
	// Track info dialog
	activity.showDialog(2);
    }

    final Audio624360 activity;
    final AudioItem item;
}
