/*
 * Fills the owning player's track fields from looked-up PlaylistInfo, leaving artist, album and
 * year blank when the info is null, then replaces dialog 3 with dialog 2. Title and location
 * always come from the audio item, and the comment is always cleared.
 */
package com.lorrario.lagukenanganakustik;

final class Audioplayer_1616140458_19eaad3101_InfoCallback implements InfoCallback
{

	final Audioplayer_1616140458_19eaad3101 owner;

	final AudioItem item;

	Audioplayer_1616140458_19eaad3101_InfoCallback(Audioplayer_1616140458_19eaad3101 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfo(PlaylistInfo info)
	{
		owner.removeDialog(3);
		owner.removePlaylistInfo();
		owner.trackTitle = item.title;
		if (info != null)
		{
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackComment = "";
		owner.trackLocation = item.fileName;
		owner.setTextViewText();
		// Set only after the text views are filled, just before the background and dialog 2.
		owner.trackInfoReady = true;
		owner.setBackgroundBitmapID();
		owner.showDialog(2);
	}
}
