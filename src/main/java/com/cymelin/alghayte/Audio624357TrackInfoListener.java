package com.cymelin.alghayte;

final class Audio624357TrackInfoListener implements TrackInfoListener {
   final Audio624357 this$0;
   final AudioItem val$item;

   Audio624357TrackInfoListener(Audio624357 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before the fields are rebuilt and dialog 2 is shown.
      this.this$0.removeDialog(3);
      (this.this$0).metadataTask = null;
      (this.this$0).trackInfoTitle = this.val$item.title;
      // A null info still shows dialog 2, with artist, album and year blank.
      if(info != null) {
         (this.this$0).trackInfoArtist = info.artist;
         (this.this$0).trackInfoAlbum = info.album;
         (this.this$0).trackInfoYear = info.year;
      } else {
         (this.this$0).trackInfoArtist = "";
         (this.this$0).trackInfoAlbum = "";
         (this.this$0).trackInfoYear = "";
      }

      (this.this$0).trackInfoShoutcast = "";
      (this.this$0).trackInfoDescription = this.val$item.description;
      (this.this$0).trackInfoScrollY = 0;
      (this.this$0).showingTrackInfo = true;
      // The reset runs after showingTrackInfo is set and before dialog 2 is shown.
      (this.this$0).pendingItem = null;
      this.this$0.showDialog(2);
   }
}
