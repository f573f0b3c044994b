/*
 * Runnable that opens track information dialog 2 for one audio item using only its title and
 * description, after closing dialog 3 and dropping the activity's info task and pending item.
 */
package com.cymelin.alghayte;

// Shows the track information dialog of an audio item without extra track details.
final class Audio624356ShowTrackInfoRunnable implements Runnable {

  final Audio624356 audio;

    final AudioItem item;

  Audio624356ShowTrackInfoRunnable(Audio624356 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    // This matches the TrackInfoListener path with no details. Only title and description come
    // from the item, and the other fields are blanked so no previous values remain.
    audio.removeDialog(3);
                  // Both infoTask and trackInfoItem are cleared before any field is written, so
                  // the previous request is no longer referenced.
                  audio.infoTask = null;
                  audio.trackInfoItem = null;
                  audio.trackInfoTitle = item.title;
                  audio.trackInfoArtist = "";
                  audio.trackInfoAlbum = "";
                  audio.trackInfoYear = "";
                  audio.trackInfoShoutcast = "";
                  audio.trackInfoDescription = item.description;
                  // Dialog 2 opens scrolled to the top.
                  audio.trackInfoScrollY = 0;
                  // The flag is set before showDialog(2), so it is already true when the dialog is
                  // shown.
                  audio.showingTrackInfo = true;
                  audio.showDialog(2);
  }
}
