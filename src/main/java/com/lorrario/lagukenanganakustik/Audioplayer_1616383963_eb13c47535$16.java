package com.lorrario.lagukenanganakustik;

/**
 * Callback for a playlist fetch started for one item; it forwards the result to the outer player.
 */
final class Audioplayer_1616383963_eb13c47535$16 implements PlaylistFetcher.Callback {
    final Audioplayer_1616383963_eb13c47535 this$0;
    final AudioItem val$item;

    Audioplayer_1616383963_eb13c47535$16(Audioplayer_1616383963_eb13c47535 this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        this.this$0.startSlideshow(this.val$item, result);
    }

    @Override
    public final void onStatus(String url, int status) {
        // Only the status codes -3 and -1 record the URL; other codes are ignored.
        if ((status == -3) || (status == -1)) {
            this.this$0.failedUrl = url;
        }
    }
}
