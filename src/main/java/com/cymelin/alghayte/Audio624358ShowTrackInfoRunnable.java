/*
 * Runnable that clears the owner's info task and item, fills the track-info fields from the item's
 * title and description alone with the other fields blank, then replaces dialog 3 with dialog 2.
 */
package com.cymelin.alghayte;

final class Audio624358ShowTrackInfoRunnable implements Runnable
{
	final Audio624358 owner;
	final AudioItem item;
	
	Audio624358ShowTrackInfoRunnable(Audio624358 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.infoTask = null;
		
		this.owner.infoItem = null;
		
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
