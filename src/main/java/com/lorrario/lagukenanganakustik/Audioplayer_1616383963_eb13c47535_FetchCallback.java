/*
 * Bridges a PlaylistFetcher.Callback to its owner: a result is passed to playFetchedPlaylist
 * together with the AudioItem given at construction, and an empty or unreadable status stores the
 * URL in the owner's failedUrl.
 */
package com.lorrario.lagukenanganakustik;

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
        // Only an empty or unreadable playlist records the URL; other codes are ignored.
        if ((status == PlaylistFetcher.STATUS_EMPTY) || (status == PlaylistFetcher.STATUS_UNREADABLE)) {
            owner.failedUrl = url;
        }
    }
}
