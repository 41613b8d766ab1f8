package com.lorrario.lagukenanganakustik;

final class Audioplayer_1616140458_19eaad3101_FetchCallback implements PlaylistFetcher.Callback
{

	final Audioplayer_1616140458_19eaad3101 owner;

	final AudioItem item;

	Audioplayer_1616140458_19eaad3101_FetchCallback(Audioplayer_1616140458_19eaad3101 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(PlaylistResult result)
	{
		// Hands the result back to the owner together with the item this request was made for.
		owner.playFetchedPlaylist(item, result);
	}

	@Override
	public final void onStatus(String url, int status)
	{
		// Only codes -3 and -1 keep the message for later display; other status codes are ignored.
		if (status == -3 || status == -1)
		{
			owner.failedUrl = url;
		}
	}
}
