/*
 * Callback that clears the owner's pending info task and item, copies the item's title and
 * description plus the artist, album and year from the result into the owner's fields, and then
 * replaces dialog 3 with dialog 2.
 */
package com.cymelin.alghayte;

final class Audio624358TrackInfoListener implements TrackInfoListener
{
	final Audio624358 owner;
	final AudioItem item;
	
	Audio624358TrackInfoListener(Audio624358 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo data)
	{
		this.owner.removeDialog(3);
		this.owner.infoTask = null;
		
		this.owner.trackInfoTitle = this.item.title;
		
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (data != null)
		{
			this.owner.trackInfoArtist = data.artist;
			this.owner.trackInfoAlbum = data.album;
			this.owner.trackInfoYear = data.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		
		this.owner.showingTrackInfo = true;
		this.owner.infoItem = null;
		
		this.owner.showDialog(2);
	}
}
