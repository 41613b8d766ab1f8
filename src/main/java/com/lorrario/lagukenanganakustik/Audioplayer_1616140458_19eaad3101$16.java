package com.lorrario.lagukenanganakustik;

final class Audioplayer_1616140458_19eaad3101$16 implements PlaylistFetcher.Callback
{

	final Audioplayer_1616140458_19eaad3101 owner;

	final AudioItem item;

	Audioplayer_1616140458_19eaad3101$16(Audioplayer_1616140458_19eaad3101 audioplayer_1616140458_19eaad3101, AudioItem audioitem)
	{
		owner = audioplayer_1616140458_19eaad3101;
		item = audioitem;
	}

	@Override
	public final void onResult(PlaylistResult playlistresult)
	{
		// Hands the result back to the owner together with the item this request was made for.
		Audioplayer_1616140458_19eaad3101.access$3300(owner, item, playlistresult);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only codes -3 and -1 keep the message for later display; other status codes are ignored.
		if (i == -3 || i == -1)
		{
			owner.loadErrorMessage = s;
		}
	}
}
