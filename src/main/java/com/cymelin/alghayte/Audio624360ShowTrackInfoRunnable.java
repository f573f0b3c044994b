/*
 * Runnable posted to Audio624360 when no lookup data is available. It drops the pending
 * metadataTask and pendingItem, swaps progress dialog 3 for dialog 2, and resets the scroll offset
 * to 0, so the dialog opens at the top.
 */
package com.cymelin.alghayte;

/**
 * Opens the same dialog without lookup data: title and description come from the item, every other
 * field is empty.
 */
final class Audio624360ShowTrackInfoRunnable implements Runnable {
    Audio624360ShowTrackInfoRunnable(final Audio624360 parent, final AudioItem item) {
	activity =  parent;
	this.item = item;
    }

    // Runnable
    @Override
    public final void run() {
	// Progress dialog
	activity.removeDialog(3);
	activity.metadataTask = null;
	activity.pendingItem = null;
	activity.trackInfoTitle = item.title;
	activity.trackInfoArtist = "";
	activity.trackInfoAlbum = "";
	activity.trackInfoYear = "";
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = item.description;
	activity.trackInfoScrollY = 0;
	activity.showingTrackInfo = true;
	// Track info dialog
	activity.showDialog(2);
    }

    final Audio624360 activity;
    final AudioItem item;
}
