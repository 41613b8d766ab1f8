package com.lorrario.lagukenanganakustik;

/**
 * Info callback for one item; it clears dialog 3 and shows dialog 2 with the track details.
 */
final class Audioplayer_1616383963_eb13c47535$17 implements InfoCallback {
    final Audioplayer_1616383963_eb13c47535 this$0;
    final AudioItem val$item;

    Audioplayer_1616383963_eb13c47535$17(Audioplayer_1616383963_eb13c47535 this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onInfo(PlaylistInfo result) {
        this.this$0.removeDialog(3);
        this.this$0.removePlaylistInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with empty artist, album and genre.
        if (result != null) {
            this.this$0.trackInfoArtist = result.artist;
            this.this$0.trackInfoAlbum = result.album;
            this.this$0.trackInfoGenre = result.genre;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoGenre = "";
        }
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoFile = this.val$item.fileName;
        this.this$0.setTextViewText();
        // Set after the text views are filled so code checking this flag sees complete fields.
        this.this$0.trackInfoReady = true;
        this.this$0.setBackgroundBitmapID();
        this.this$0.showDialog(2);
    }
}
