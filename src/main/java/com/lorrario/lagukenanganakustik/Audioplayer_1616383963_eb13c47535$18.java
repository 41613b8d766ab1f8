package com.lorrario.lagukenanganakustik;

/**
 * Fallback shown when no track info is available: the title and file name come from the item and
 * the other fields are empty.
 */
final class Audioplayer_1616383963_eb13c47535$18 implements Runnable {
    final Audioplayer_1616383963_eb13c47535 this$0;
    final AudioItem val$item;

    Audioplayer_1616383963_eb13c47535$18(Audioplayer_1616383963_eb13c47535 this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.removePlaylistInfo();
        // Here the background is set before the text fields, unlike the info callback, which sets
        // it after.
        this.this$0.setBackgroundBitmapID();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoGenre = "";
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoFile = this.val$item.fileName;
        this.this$0.setTextViewText();
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
