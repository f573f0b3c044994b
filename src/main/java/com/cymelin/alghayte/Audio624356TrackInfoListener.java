/*
 * Callback from the track information lookup for one audio item: it closes dialog 3, fills the
 * activity's trackInfo fields from the item and the optional TrackInfo, clears infoTask and
 * trackInfoItem, and opens dialog 2.
 */
package com.cymelin.alghayte;

// Shows the track information dialog for an audio item.
final class Audio624356TrackInfoListener implements TrackInfoListener {

  final Audio624356 audio;

	final AudioItem item;

	Audio624356TrackInfoListener(Audio624356 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is closed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoTitle = item.title;
		// When info is null, the fields are blanked so values from a previous item are not shown.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// trackInfoItem is cleared only after every field and the flag are set, just before
		// showDialog(2).
		audio.trackInfoItem = null;
		audio.showDialog(2);

	}
}
