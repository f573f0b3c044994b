/*
 * Posted work that ends a lookup without tags. Dialog 3 is removed, loadTask and trackInfoItem are
 * cleared, the item's text fills the track-info fields, and trackInfoScrollY is set to 0.
 */
package com.cymelin.alghayte;

/**
 * Shows the info dialog using only the item's own title and description.
 */
final class Audio624355ShowTrackInfoRunnable implements Runnable {
  final Audio624355 audio;
  final AudioItem item;

  Audio624355ShowTrackInfoRunnable(Audio624355 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
  this.audio.removeDialog(3);
 this.audio.loadTask = null;
 this.audio.trackInfoItem = null;

    this.audio.trackInfoTitle = this.item.title;
    // Artist, album, year and Shoutcast fields are cleared so no earlier track's values remain.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
    // Fields and the flag are all set before dialog 2 is shown.
    this.audio.showDialog(2);
   }
}
