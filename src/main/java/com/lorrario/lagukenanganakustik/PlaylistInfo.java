package com.lorrario.lagukenanganakustik;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** The tags of a track's file. */
public class PlaylistInfo {

    public String artist;
    public String album;
    public String year;
    public String genre;

    /**
     * Reads the tags of the file at the URL off the main thread, then hands them to the callback on
     * the activity's main thread, or runs onFailure there when they can't be read.
     */
    static void read(final Activity activity, final String url, final InfoCallback callback,
                     final Runnable onFailure) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(url, new HashMap<String, String>());
                    final PlaylistInfo info = new PlaylistInfo();
                    // extractMetadata returns null for a missing tag, so any of these fields may
                    // be null.
                    info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    activity.runOnUiThread(onFailure);
                } finally {
                    try {
                        // Released on both paths, after the tags have been copied into info.
                        retriever.release();
                    } catch (IOException e) {
                        // nothing left to release
                    }
                }
            }
        }).start();
    }
}
