/*
 * A callback that copies a fetched TrackInfo into the Audio624362 screen's track-info fields for
 * one AudioItem and then opens dialog 2. Title and description always come from the item, and the
 * shoutcast field is always blanked.
 */
package com.cymelin.alghayte;

/**
 * Fills the track-info fields for one item and shows dialog 2 once loading is done.
 */
final class Audio624362TrackInfoListener implements TrackInfoListener {

        
        final Audio624362 audio;
        final AudioItem item;
        
        Audio624362TrackInfoListener(Audio624362 audio_, AudioItem item_) {
            this.audio  = audio_;
            this.item   = item_;
        }

        
        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is closed and infoTask is cleared before any field is filled, which ends
            // the pending request on the screen.
            audio.removeDialog(3);
            audio.infoTask = null;
            audio.trackInfoTitle = item.title;
            // A null info blanks artist, album and year, so values from an earlier track are not
            // shown.
            if(info != null) {
                   audio.trackInfoArtist = info.artist;
                   audio.trackInfoAlbum = info.album;
                   audio.trackInfoYear = info.year;
            }
            else {
                   audio.trackInfoArtist = "";
                   audio.trackInfoAlbum = "";
                   audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            // The dialog opens scrolled to the top.
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            // trackInfoItem is cleared just before showDialog(2), so every field is final when the
            // dialog opens.
            audio.trackInfoItem = null;
            audio.showDialog(2);
        }

 }
