/*
 * Runnable that closes dialog 3 on Audio624357, drops metadataTask and pendingItem, and opens
 * dialog 2 for one audio item with only its title and description filled in.
 */
package com.cymelin.alghayte;

final class Audio624357ShowTrackInfoRunnable implements Runnable {
   final Audio624357 activity;
   final AudioItem item;

   Audio624357ShowTrackInfoRunnable(Audio624357 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Shows dialog 2 with only the item's title and description. Every other track field is
      // blank.
      this.activity.removeDialog(3);
      // metadataTask is set to null without any call on it, so this only drops the activity's
      // reference to the task.
      this.activity.metadataTask = null;
      // Here the reset runs before the fields are set, the reverse of the listener path.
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
