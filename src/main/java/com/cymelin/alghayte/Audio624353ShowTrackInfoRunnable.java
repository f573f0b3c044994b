/*
 * Swaps dialog 3 for dialog 2 using the item alone. metadataTask and pendingItem are cleared,
 * title and description come from the item, the tag and Shoutcast fields are emptied, and
 * trackInfoScrollY is set to 0 before showingTrackInfo.
 */
package com.cymelin.alghayte;

final class Audio624353ShowTrackInfoRunnable implements Runnable {
    final Audio624353 activity;
    final AudioItem item;

    Audio624353ShowTrackInfoRunnable(Audio624353 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
