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
	public final void onError(String url, int code)
	{
		// Only error codes -3 and -1 record the URL as lastBadUrl; other codes are ignored.
		switch (code)
		{
			case -3:
			case -1:
				this.owner.lastBadUrl = url;
				break;
			default:
				break;
		}
	}
}
