/*
 * Callback from the track information lookup for one audio item in Audio624357: it rebuilds the
 * trackInfo fields from the item and from the TrackInfo when present, then opens dialog 2.
 */
package com.cymelin.alghayte;

final class Audio624357TrackInfoListener implements TrackInfoListener {
   final Audio624357 activity;
   final AudioItem item;

   Audio624357TrackInfoListener(Audio624357 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before the fields are rebuilt and dialog 2 is shown.
      this.activity.removeDialog(3);
      // metadataTask is cleared as soon as the answer arrives, before any field is written.
      this.activity.metadataTask = null;
      this.activity.trackInfoTitle = this.item.title;
      // A null info still shows dialog 2, with artist, album and year blank.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // The Shoutcast field is always blanked on this path whatever info holds, and the
      // description always comes from the item.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      // The reset runs after showingTrackInfo is set and before dialog 2 is shown.
      this.activity.pendingItem = null;
      this.activity.showDialog(2);
   }
}
