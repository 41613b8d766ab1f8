package com.lorrario.lagukenanganakustik;

import android.widget.Toast;

/**
 * Failure path: it closes dialog 3 and shows a toast instead of the info dialog.
 */
final class Audioplayer_1616383963_eb13c47535$19 implements Runnable {
    final Audioplayer_1616383963_eb13c47535 this$0;

    Audioplayer_1616383963_eb13c47535$19(Audioplayer_1616383963_eb13c47535 this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The outer activity is the toast context, so this must run on its UI thread.
        android.widget.Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
