/*
 * Binds the shared player screen to its own PlaylistManager, playlist file and resource arrays. It
 * also builds per-item callbacks that write back into failedUrl and the track fields.
 * setTextViewText then pushes those fields into dialog 2.
 */
package com.lorrario.lagukenanganakustik;

import android.content.Intent;

/** The first audio player screen; its playlist is kept by its own PlaylistManager service. */
public class Audioplayer_1616140458_19eaad3101 extends AudioPlayerActivity {

    /** The URL of a playlist link whose fetch failed. */
    String failedUrl;
    /**
     * Filled by this screen's info callbacks before setTextViewText; trackYear fills the detail
     * slot.
     */
    String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackLocation;

    /**
     * Passes this screen's playlist id, title and the four resource arrays that EXPAND uses.
     */
    public Audioplayer_1616140458_19eaad3101() {
        super("1616140458_19eaad3101", R.string.Audioplayer_1616140458_19eaad3101_title,
                R.array.Audioplayer_1616140458_19eaad3101_files, R.array.Audioplayer_1616140458_19eaad3101_titles,
                R.array.Audioplayer_1616140458_19eaad3101_descriptions,
                R.array.Audioplayer_1616140458_19eaad3101_track_types);
    }

    /** Plays the first entry of the playlist fetched for the item. */
    void playFetchedPlaylist(AudioItem item, PlaylistResult result) {
        // failedUrl is set only by a fetch callback that reports an empty or unreadable status;
        // nothing in this class resets it, so it may be null or date from an earlier fetch.
        playFirstEntry(item, result, failedUrl);
    }

    void setTextViewText() {
        // Argument order matches setTrackInfoText: title, artist, album, detail, comment, file.
        setTrackInfoText(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackLocation);
    }

    @Override
    Intent createLoadIntent() {
        // The private file that the manager loads or, after expanding, saves.
        return Audioplayer_1616140458_19eaad3101_PlaylistManager.createLoadIntent(this,
                "Audioplayer_1616140458_19eaad3101.playlist");
    }

    @Override
    String managerPrefix() {
        return Audioplayer_1616140458_19eaad3101_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getLoadedPlaylist() {
        // This screen's manager names its slot loaded playlist; the other screen's says current.
        return Audioplayer_1616140458_19eaad3101_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1616140458_19eaad3101_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    PlaylistFetcher.Callback createFetchCallback(AudioItem item) {
        // Each call makes a new callback bound to this activity and the clicked item.
        return new Audioplayer_1616140458_19eaad3101_FetchCallback(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1616140458_19eaad3101_InfoCallback(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1616140458_19eaad3101_NoInfoRunnable(this, item);
    }

    @Override
    Runnable createInfoFailureRunnable() {
        return new Audioplayer_1616140458_19eaad3101_InfoFailureRunnable(this);
    }
}
