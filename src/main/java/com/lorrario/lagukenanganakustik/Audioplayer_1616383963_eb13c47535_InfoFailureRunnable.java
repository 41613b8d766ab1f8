/*
 * Drops the owning player's dialog 3 and then shows a long toast saying the track info could not
 * be got.
 */
package com.lorrario.lagukenanganakustik;

import android.widget.Toast;

final class Audioplayer_1616383963_eb13c47535_InfoFailureRunnable implements Runnable {
    final Audioplayer_1616383963_eb13c47535 owner;

    Audioplayer_1616383963_eb13c47535_InfoFailureRunnable(Audioplayer_1616383963_eb13c47535 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
