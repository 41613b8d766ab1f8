/*
 * A subclass supplies its manager's intents, prefix and playlist slot, plus its callback objects.
 * onCreate registers for the manager's broadcasts and asks it to load. A PLAYLIST_NOT_LOADED
 * broadcast leads to an EXPAND request. A loaded or expanded playlist refills the list. A click
 * plays a track or fetches a linked playlist, and a long click opens dialog 3 while the tags are
 * read.
 */
package com.lorrario.lagukenanganakustik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * What the two audio player screens share: the track list of the playlist that the screen's own
 * PlaylistManager service loads, or expands from the screen's arrays when no saved file is there;
 * playing a track through AudioService; and the track info of dialog 2, shown after dialog 3
 * while the tags are read.
 */
@SuppressWarnings("deprecation")
public abstract class AudioPlayerActivity extends Activity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /** Set once every field of dialog 2 is filled. */
    boolean trackInfoReady;

    /**
     * The id of the empty playlist built when no saved one exists.
     */
    private final String playlistId;
    /**
     * Resource ids handed to the EXPAND request.
     */
    private final int titleId, filesId, titlesId, descriptionsId, trackTypesId;
    private final PlaylistReceiver receiver = new PlaylistReceiver();
    /**
     * After a load this is the playlist's own list, not a copy; list positions index it.
     */
    private List<AudioItem> tracks = new ArrayList<AudioItem>();
    private ArrayAdapter<String> adapter;
    /**
     * Inflated once with no parent and reused by every dialog 2, so it must be detached before
     * reuse.
     */
    private View trackInfoView;

    AudioPlayerActivity(String playlistId, int titleId, int filesId, int titlesId, int descriptionsId,
                        int trackTypesId) {
        this.playlistId = playlistId;
        this.titleId = titleId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.trackTypesId = trackTypesId;
    }

    /** The manager's LOAD intent for the screen's playlist file. */
    abstract Intent createLoadIntent();

    /** The prefix of the manager's actions and broadcasts. */
    abstract String managerPrefix();

    /**
     * These two read and write the static playlist slot of the screen's manager.
     */
    abstract Playlist getLoadedPlaylist();

    abstract void setLoadedPlaylist(Playlist playlist);

    abstract PlaylistFetcher.Callback createFetchCallback(AudioItem item);

    abstract InfoCallback createInfoCallback(AudioItem item);

    abstract Runnable createNoInfoRunnable(AudioItem item);

    abstract Runnable createInfoFailureRunnable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        setTitle(titleId);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.tracks);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);

        // Actions are the manager's prefix plus a suffix, so each screen hears only its own
        // manager.
        IntentFilter filter = new IntentFilter(managerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so an early answer is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        startService(createLoadIntent());
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so a destroyed screen gets no more broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    final class PlaylistReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Matched by suffix because the prefix differs per screen.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                // No saved playlist: a new one is expanded from the screen's arrays and saved.
                setLoadedPlaylist(new Playlist.PlaylistBuilder(playlistId, getString(titleId)).build());
                // The load intent is reused with only its action changed, so EXPAND goes to the
                // same service with the same extras.
                Intent expand = createLoadIntent();
                expand.setAction(managerPrefix() + "action.EXPAND");
                // The extras' names are the same for every PlaylistManager service.
                expand.putExtra(Audioplayer_1616139216_786afb8af9_PlaylistManager.EXTRA_FILES_RES_ID, filesId);
                expand.putExtra(Audioplayer_1616139216_786afb8af9_PlaylistManager.EXTRA_TITLES_RES_ID, titlesId);
                expand.putExtra(Audioplayer_1616139216_786afb8af9_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, descriptionsId);
                expand.putExtra(Audioplayer_1616139216_786afb8af9_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, trackTypesId);
                expand.putExtra(Audioplayer_1616139216_786afb8af9_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
                return;
            }
            // LOADED and EXPANDED both read the manager's static slot, not the intent; null leaves
            // the list unchanged.
            Playlist playlist = getLoadedPlaylist();
            if (playlist == null) return;
            tracks = playlist.tracks;
            // Cleared first, so a second broadcast replaces the titles instead of adding
            // duplicates.
            adapter.clear();
            for (AudioItem track : tracks) {
                adapter.add(track.title);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Adapter rows and tracks come from the same list in the same order, so positions agree.
        AudioItem item = tracks.get(position);
        if (AudioItem.TYPE_PLAYLIST.equals(item.type)) {
            // The fetch runs in the background; the callback later calls playFirstEntry.
            new PlaylistFetcher(createFetchCallback(item)).execute(item.fileName);
        } else {
            play(item, item.fileName);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = tracks.get(position);
        // Dialog 3 goes up before either path, and each path's callback is left to remove it.
        // Streams have no tags to read, so their runnable runs at once.
        showDialog(3);
        if (AudioItem.TYPE_STREAM.equals(item.type)) {
            createNoInfoRunnable(item).run();
        } else {
            PlaylistInfo.read(this, item.fileName, createInfoCallback(item), createInfoFailureRunnable());
        }
        // Returning true consumes the long click, so no ordinary click follows.
        return true;
    }

    /**
     * Each call starts AudioService again, which replaces any track already playing.
     */
    final void play(AudioItem item, String uri) {
        startService(new Intent(this, AudioService.class).setData(Uri.parse(uri))
                .putExtra(AudioService.EXTRA_TITLE, item.title));
    }

    /** Plays the first entry of a fetched playlist, or shows the failure that its fetch kept. */
    final void playFirstEntry(AudioItem item, PlaylistResult result, String failure) {
        // Only the first entry is played; an empty result shows the failure text instead.
        if (!result.entries.isEmpty()) {
            play(item, result.entries.get(0));
        } else {
            Toast.makeText(this, getString(R.string.unable_to_load_playlist, failure), Toast.LENGTH_LONG).show();
        }
    }

    /** Removes dialog 2 and frees its view for the next one. */
    final void removePlaylistInfo() {
        // removeDialog drops the cached dialog so onCreateDialog builds a new one, and the view is
        // detached because a view that still has a parent cannot be added again.
        removeDialog(2);
        trackInfoReady = false;
        ViewGroup parent = (ViewGroup) trackInfoView.getParent();
        if (parent != null) parent.removeView(trackInfoView);
    }

    final void setBackgroundBitmapID() {
        trackInfoView.setBackgroundResource(R.drawable.track_info_background);
    }

    final void setTrackInfoText(String title, String artist, String album, String detail, String comment,
                                String file) {
        ((TextView) trackInfoView.findViewById(R.id.info_title)).setText(title);
        ((TextView) trackInfoView.findViewById(R.id.info_artist)).setText(artist);
        ((TextView) trackInfoView.findViewById(R.id.info_album)).setText(album);
        ((TextView) trackInfoView.findViewById(R.id.info_detail)).setText(detail);
        ((TextView) trackInfoView.findViewById(R.id.info_comment)).setText(comment);
        ((TextView) trackInfoView.findViewById(R.id.info_file)).setText(file);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The dialog wraps the shared view, which removePlaylistInfo must detach before the
            // next build.
            return new AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        // Other ids fall through to Activity's default.
        return super.onCreateDialog(id);
    }
}
