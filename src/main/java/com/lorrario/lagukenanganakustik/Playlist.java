/*
 * Holds a playlist's fixed id and title, its changeable tags and its ordered track list.
 * PlaylistBuilder fills a Playlist in addTracks and copies its own tag fields over in build.
 * PlaylistStorage writes a Playlist with DataOutputStream, and open reads it back in the same
 * field order. It keeps a public volatile LoadState that the track-reading loop checks, so other
 * code can stop a read by setting CANCELLED.
 */
package com.lorrario.lagukenanganakustik;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistBuilder makes one from resource arrays; PlaylistStorage keeps
 * one in an app-private file together with the time it was saved.
 */
public class Playlist {

    public final String id;
    public final String title;
    public String description;
    public String genre;
    public String artist;
    public String album;
    public String copyright;
    public String imageUrl;
    /**
     * The reference is final but the list is not: the builder and PlaylistStorage.open add tracks
     * to it.
     */
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public static class PlaylistBuilder {

        /**
         * STARTED until the first addTracks, RUNNING while tracks may be added, FINISHED after
         * build, and CANCELLED once cancel is called. No method moves the state out of CANCELLED.
         */
        private enum State { STARTED, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile so that a cancel from another thread is seen by the loop in addTracks between
         * tracks.
         */
        private volatile State state = State.STARTED;
        private final Playlist playlist;
        /**
         * These tags reach the playlist only when build copies them, so a change made later needs
         * another build.
         */
        public String description;
        public String genre;
        public String artist;
        public String album;
        public String copyright;
        public String imageUrl;

        public PlaylistBuilder(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /** Adds one track per index, and stops between tracks once cancel() is called. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == State.STARTED) state = State.RUNNING;
            // Index i reads all four arrays, so each must be at least as long as files, or the
            // loop throws ArrayIndexOutOfBoundsException. When cancel is called after 2 of 5
            // tracks, 2 tracks are kept, and later calls add none. After build the state is
            // FINISHED, so addTracks adds nothing either.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            // A cancelled builder stays CANCELLED, yet build still returns the playlist with the
            // tracks it got so far.
            if (state != State.CANCELLED) state = State.FINISHED;
            playlist.description = description;
            playlist.genre = genre;
            playlist.artist = artist;
            playlist.album = album;
            playlist.copyright = copyright;
            playlist.imageUrl = imageUrl;
            // Every call returns the same Playlist object, so tags set by a later build change the
            // playlist already handed out.
            return playlist;
        }

        public boolean isStarted() {
            return state == State.STARTED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }
    }

    public static class PlaylistStorage {

        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /**
         * Setting CANCELLED while open runs stops the track loop and keeps CANCELLED instead of
         * LOADED.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** When the file that open() read was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Null after the no-argument constructor until open succeeds, and write dereferences it.
         */
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the app's private file; FileNotFoundException when there is none. */
        public void open(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            // Read order mirrors write: timestamp, id, title, six tag strings, the track count,
            // then four strings per track.
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                timestamp = in.readLong();
                Playlist read = new Playlist(in.readUTF(), in.readUTF());
                read.description = in.readUTF();
                read.genre = in.readUTF();
                read.artist = in.readUTF();
                read.album = in.readUTF();
                read.copyright = in.readUTF();
                read.imageUrl = in.readUTF();
                // A count of 10 cancelled after 3 tracks keeps a 3-track playlist and leaves the
                // rest of the file unread. A count of zero or less reads no tracks.
                for (int count = in.readInt(); count > 0 && state == LoadState.LOADING; count--) {
                    read.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // Assigned only after the whole read, so a failed read keeps the earlier playlist,
                // but a cancelled one replaces it with the partial list.
                playlist = read;
            } catch (IOException e) {
                // FileNotFoundException from openFileInput lands here too, since a resource that
                // fails to open is caught by this clause. The state becomes FAILED and the caller
                // still gets the exception.
                state = LoadState.FAILED;
                throw e;
            }
            // Only a read that no one cancelled ends LOADED.
            if (state == LoadState.LOADING) state = LoadState.LOADED;
        }

        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        /** Saves the playlist into the app's private file with the time. */
        public void write(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                // The save time, not the timestamp from an earlier open, becomes what open later
                // reads into timestamp.
                out.writeLong(System.currentTimeMillis());
                writeStrings(out, playlist.id, playlist.title, playlist.description, playlist.genre,
                        playlist.artist, playlist.album, playlist.copyright, playlist.imageUrl);
                // The count precedes the tracks so that open knows how many groups of four strings
                // follow.
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    writeStrings(out, track.fileName, track.title, track.description, track.type);
                }
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            state = LoadState.SAVED;
        }

        private static void writeStrings(DataOutputStream out, String... strings) throws IOException {
            for (String string : strings) {
                // writeUTF cannot take null, so null fields are stored as empty strings and come
                // back from open as "" rather than null. A string longer than 65535 encoded bytes
                // throws UTFDataFormatException, an IOException, which ends the write as FAILED.
                out.writeUTF(string != null ? string : "");
            }
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }
}
