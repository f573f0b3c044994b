/*
 * Runs with a TrackInfo, or null, for the item fixed at construction. Artist, album and year come
 * from the TrackInfo, title and description come from the item, and the Shoutcast text is always
 * emptied. loadTask is cleared right after dialog 3 goes, while trackInfoItem is cleared only just
 * before showDialog(2).
 */
package com.cymelin.alghayte;

/**
 * Fills the track-info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Audio624355TrackInfoListener implements TrackInfoListener {
  final Audio624355 audio;
  final AudioItem item;

  Audio624355TrackInfoListener(Audio624355 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
  // Dialog 3 is removed first so it is not left open under the info dialog.
  this.audio.removeDialog(3);

    this.audio.loadTask = null;
    // Title and description always come from the item, not from TrackInfo.
    this.audio.trackInfoTitle = this.item.title;
    if (info != null) {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    } else {
      // Empty strings instead of null. They overwrite values left over from a previously shown
      // track.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    } 
    // TrackInfo carries only tag fields, so the stream section text is emptied for every result.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    // Set before showDialog(2) and after the fields are filled.
    this.audio.showingTrackInfo = true;
    this.audio.trackInfoItem = null;
    this.audio.showDialog(2);
   }
}
