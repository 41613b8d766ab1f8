/*
 * Binds the shared player screen to its own PlaylistManager, playlist file and resource arrays.
 * Its callbacks fill failedUrl and the trackInfo fields, and setTextViewText pushes those fields
 * into dialog 2. Here genre, not year, fills the detail slot.
 */
package com.lorrario.lagukenanganakustik;

import android.content.Intent;

/** The second audio player screen; its playlist is kept by its own PlaylistManager service. */
public class Audioplayer_1616383963_eb13c47535 extends AudioPlayerActivity {

    /** The URL of a playlist link whose fetch failed. */
    String failedUrl;
    /**
     * Filled by this screen's info callbacks before setTextViewText; trackInfoGenre fills the
     * detail slot.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoFile;

    public Audioplayer_1616383963_eb13c47535() {
        // Passes this screen's playlist id, title and the four resource arrays that EXPAND uses.
        super("1616383963_eb13c47535", R.string.Audioplayer_1616383963_eb13c47535_title,
                R.array.Audioplayer_1616383963_eb13c47535_files, R.array.Audioplayer_1616383963_eb13c47535_titles,
                R.array.Audioplayer_1616383963_eb13c47535_descriptions,
                R.array.Audioplayer_1616383963_eb13c47535_track_types);
    }

    /** Plays the first entry of the playlist fetched for the item. */
    void playFetchedPlaylist(AudioItem item, PlaylistResult result) {
        // failedUrl is never reset in this class, so it may be null or left from an earlier fetch.
        playFirstEntry(item, result, failedUrl);
    }

    void setTextViewText() {
        // Argument order matches setTrackInfoText: title, artist, album, detail, comment, file.
        setTrackInfoText(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment,
                trackInfoFile);
    }

    @Override
    Intent createLoadIntent() {
        // The private file that the manager loads or, after expanding, saves.
        return Audioplayer_1616383963_eb13c47535_PlaylistManager.createLoadIntent(this,
                "Audioplayer_1616383963_eb13c47535.playlist");
    }

    @Override
    String managerPrefix() {
        return Audioplayer_1616383963_eb13c47535_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getLoadedPlaylist() {
        // This manager calls its static slot current playlist; the base class uses it for the
        // track list.
        return Audioplayer_1616383963_eb13c47535_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1616383963_eb13c47535_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistFetcher.Callback createFetchCallback(AudioItem item) {
        // Each call makes a new callback bound to this activity and the clicked item.
        return new Audioplayer_1616383963_eb13c47535_FetchCallback(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1616383963_eb13c47535_InfoCallback(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1616383963_eb13c47535_NoInfoRunnable(this, item);
    }

    @Override
    Runnable createInfoFailureRunnable() {
        return new Audioplayer_1616383963_eb13c47535_InfoFailureRunnable(this);
    }
}
