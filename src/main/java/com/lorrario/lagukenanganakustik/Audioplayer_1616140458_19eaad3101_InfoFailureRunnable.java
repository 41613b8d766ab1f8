package com.lorrario.lagukenanganakustik;

import android.widget.Toast;

/**
 * Runs when tags cannot be read. Dialog 2 is left untouched, and the toast lasts long.
 */
final class Audioplayer_1616140458_19eaad3101_InfoFailureRunnable implements Runnable
{

	final Audioplayer_1616140458_19eaad3101 owner;

	Audioplayer_1616140458_19eaad3101_InfoFailureRunnable(Audioplayer_1616140458_19eaad3101 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast that track info could not be read.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
