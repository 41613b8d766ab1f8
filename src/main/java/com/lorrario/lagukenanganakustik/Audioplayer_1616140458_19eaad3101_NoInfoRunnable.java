/*
 * Handles the case with no track info: it removes dialog 3, shows the item's title and file name
 * with every other track field blank, marks the info ready and opens dialog 2.
 */
package com.lorrario.lagukenanganakustik;

final class Audioplayer_1616140458_19eaad3101_NoInfoRunnable implements Runnable
{

	final Audioplayer_1616140458_19eaad3101 owner;

	final AudioItem item;

	Audioplayer_1616140458_19eaad3101_NoInfoRunnable(Audioplayer_1616140458_19eaad3101 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.removePlaylistInfo();
		owner.setBackgroundBitmapID();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackComment = "";
		owner.trackLocation = item.fileName;
		owner.setTextViewText();
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
