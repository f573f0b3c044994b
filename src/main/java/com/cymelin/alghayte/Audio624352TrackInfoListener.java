/*
 * Receives the tag lookup result for the item fixed at construction, copies it into Audio624352's
 * track-info fields and then shows dialog 2. The steps run in this order: remove dialog 3, clear
 * currentTask, fill the fields, reset the scroll, set showingTrackInfo, clear pendingItem, show.
 * Because the item is stored here, the dialog names the item the lookup began for.
 */
package com.cymelin.alghayte;

final class Audio624352TrackInfoListener implements TrackInfoListener {
    final Audio624352 activity;
    final AudioItem item;

    Audio624352TrackInfoListener(Audio624352 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.currentTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings, never null. Title and
        // description always come from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for this item.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackScrollReset();
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
