/*
 * Swaps dialog 3 for dialog 2 using only the item. It clears currentTask and pendingItem, takes
 * title and description from the item, empties artist, album, year and Shoutcast text, and resets
 * the scroll before setting showingTrackInfo.
 */
package com.cymelin.alghayte;

final class Audio624352ShowTrackInfoRunnable implements Runnable {
    final Audio624352 activity;
    final AudioItem item;

    Audio624352ShowTrackInfoRunnable(Audio624352 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.currentTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackScrollReset();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
