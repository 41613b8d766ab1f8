package com.lorrario.lagukenanganakustik;

/**
 * Ties one fetch to the track it was made for, so the first entry plays under that track's title.
 */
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
		// Only an empty or unreadable playlist keeps its URL for later display; other codes are ignored.
		if (status == PlaylistFetcher.STATUS_EMPTY || status == PlaylistFetcher.STATUS_UNREADABLE)
		{
			// Kept on the screen, where playFetchedPlaylist reads it when the list comes back
			// empty.
			owner.failedUrl = url;
		}
	}
}
