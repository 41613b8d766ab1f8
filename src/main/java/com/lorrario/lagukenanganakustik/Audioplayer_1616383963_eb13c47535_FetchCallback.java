package com.lorrario.lagukenanganakustik;

/**
 * Callback for a playlist fetch started for one item; it forwards the result to the outer player.
 */
final class Audioplayer_1616383963_eb13c47535_FetchCallback implements PlaylistFetcher.Callback {
    final Audioplayer_1616383963_eb13c47535 owner;
    final AudioItem item;

    Audioplayer_1616383963_eb13c47535_FetchCallback(Audioplayer_1616383963_eb13c47535 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        owner.playFetchedPlaylist(item, result);
    }

    @Override
    public final void onStatus(String url, int status) {
        // Only the status codes -3 and -1 record the URL; other codes are ignored.
        if ((status == -3) || (status == -1)) {
            owner.failedUrl = url;
        }
    }
}
