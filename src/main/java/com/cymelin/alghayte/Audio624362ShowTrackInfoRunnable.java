/*
 * A Runnable that resets the Audio624362 screen's track-info state to a plain view of one
 * AudioItem and then opens dialog 2.
 */
package com.cymelin.alghayte;

/**
 * Shows track info using only the item's own title and description. All fetched fields are
 * cleared.
 */
final class Audio624362ShowTrackInfoRunnable implements Runnable {

       final Audio624362 audio;
       final AudioItem item;
       
       Audio624362ShowTrackInfoRunnable(Audio624362 audio_, AudioItem item_) {
           this.audio  = audio_;
           this.item   = item_;
       }

       @Override
       public final void run() {
           // Dialog 3 is closed and infoTask is cleared first, so the screen no longer holds a
           // pending info task when dialog 2 opens.
           audio.removeDialog(3);
           audio.infoTask = null;
           audio.trackInfoItem = null;
           audio.trackInfoTitle = item.title;
           audio.trackInfoArtist = "";
           audio.trackInfoAlbum = "";
           audio.trackInfoYear = "";
           audio.trackInfoShoutcast = "";
           audio.trackInfoDescription = item.description;
           audio.trackInfoScrollY = 0;
           audio.showingTrackInfo = true;
           // Every field is set before this call, which is the last step.
           audio.showDialog(2);
       }

 }
