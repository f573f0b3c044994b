package com.cymelin.alghayte;

final class Audio624357ShowTrackInfoRunnable implements Runnable {
   final Audio624357 this$0;
   final AudioItem val$item;

   Audio624357ShowTrackInfoRunnable(Audio624357 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // Shows dialog 2 with only the item's title and description. Every other track field is
      // blank.
      this.this$0.removeDialog(3);
      (this.this$0).metadataTask = null;
      // Here the reset runs before the fields are set, the reverse of the listener path.
      (this.this$0).pendingItem = null;
      (this.this$0).trackInfoTitle = this.val$item.title;
      (this.this$0).trackInfoArtist = "";
      (this.this$0).trackInfoAlbum = "";
      (this.this$0).trackInfoYear = "";
      (this.this$0).trackInfoShoutcast = "";
      (this.this$0).trackInfoDescription = this.val$item.description;
      (this.this$0).trackInfoScrollY = 0;
      (this.this$0).showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
