/*
 * Closes dialog 3, frees the old dialog 2, fills the second screen's track fields from the read
 * tags, then shows a fresh dialog 2.
 */
package com.lorrario.lagukenanganakustik;

final class Audioplayer_1616383963_eb13c47535_InfoCallback implements InfoCallback {
    final Audioplayer_1616383963_eb13c47535 owner;
    final AudioItem item;

    Audioplayer_1616383963_eb13c47535_InfoCallback(Audioplayer_1616383963_eb13c47535 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfo(PlaylistInfo result) {
        owner.removeDialog(3);
        owner.removePlaylistInfo();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and genre blank; the comment is always blank.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoGenre = result.genre;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoFile = item.fileName;
        owner.setTextViewText();
        // Set after every field is filled and before dialog 2 is shown.
        owner.trackInfoReady = true;
        owner.setBackgroundBitmapID();
        owner.showDialog(2);
    }
}
