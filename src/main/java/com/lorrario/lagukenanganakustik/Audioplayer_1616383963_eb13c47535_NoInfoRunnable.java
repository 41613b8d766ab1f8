/*
 * Fills the owning player's track info from the AudioItem alone when no tags are at hand. Title
 * and file name come from the item, and the other tag fields are set blank rather than left from
 * an earlier track. Dialog 3 is dropped, the info is marked ready, and dialog 2 is shown.
 */
package com.lorrario.lagukenanganakustik;

final class Audioplayer_1616383963_eb13c47535_NoInfoRunnable implements Runnable {
    final Audioplayer_1616383963_eb13c47535 owner;
    final AudioItem item;

    Audioplayer_1616383963_eb13c47535_NoInfoRunnable(Audioplayer_1616383963_eb13c47535 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.removePlaylistInfo();
        owner.setBackgroundBitmapID();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoComment = "";
        owner.trackInfoFile = item.fileName;
        owner.setTextViewText();
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
