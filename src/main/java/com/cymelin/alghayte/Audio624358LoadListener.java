package com.cymelin.alghayte;

final class Audio624358LoadListener implements MetadataFetchTask.LoadListener
{
	final Audio624358 owner;
	final AudioItem item;
	
	Audio624358LoadListener(Audio624358 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		this.owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int trackId)
	{
		// Only track ids -3 and -1 record the message as lastBadHtml; other ids are ignored.
		switch (trackId)
		{
			case -3:
			case -1:
				this.owner.lastBadHtml = message;
				break;
			default:
				break;
		}
	}
}
