/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL action intents. onHandleIntent dispatches each action. LOAD reads through a
 * Playlist.PlaylistStorage, EXPAND rebuilds the current playlist from four string-array resources
 * with a Playlist.PlaylistBuilder, and SAVE writes the current playlist back through savePlaylist.
 * Every status change goes through setStatus, which also persists it in shared preferences, so the
 * static readStatus and is… helpers can report progress to other components. Results go out as
 * local broadcasts, and a loaded or expanded playlist replaces the static currentPlaylist; CANCEL
 * is handled in onStartCommand by flagging the service and cancelling the active storage and
 * builder, which the worker checks after each step.
 */
package com.lorrario.lagukenanganakustik;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1616383963_eb13c47535_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread; each load or save creates a new storage
     * and each expand a new builder, so a cancel reaches the one currently in use.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * In-memory copy of the value last persisted under "STATUS"; error broadcasts send this field,
     * so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL and never cleared in this class, so for the rest of this instance's life
     * every LOAD ends as CANCELLED_LOADING and every EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives individual service instances; EXPAND and SAVE work on whatever it
     * holds, which a LOAD, an EXPAND or setCurrentPlaylist must have set first.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1616383963_eb13c47535_PlaylistManager() {
        super("Audioplayer_1616383963_eb13c47535_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so the file is read whatever its
     * timestamp; a LOAD intent without this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent loadIntent = new Intent(
                "com.lorrario.lagukenanganakustik.Audioplayer_1616383963_eb13c47535.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1616383963_eb13c47535_PlaylistManager.class);
        loadIntent.putExtra("com.lorrario.lagukenanganakustik.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.lorrario.lagukenanganakustik.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return loadIntent;
    }

    /**
     * Returns the playlist only when the file opens, is not cancelled or failed, and is young
     * enough; otherwise it returns null and leaves the status at STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillis) {
        Playlist result = null;
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
            try {
                long startTime = System.currentTimeMillis();
                storage.open(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // Example: a file stamped two hours before startTime has age 7,200,000 ms,
                    // which is within a one-day limit of 86,400,000 ms, so it is read. A negative
                    // age (timestamp after startTime) counts as stale unless the limit is 0 or
                    // less.
                    long age = startTime - storage.timestamp;
                    if (maxAgeMillis <= 0l || (age >= 0 && age <= maxAgeMillis)) {
                        result = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it as current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException fnfex) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioex) {
                ioex.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // A cancelled open with no exception leaves the status at LOADING; the caller then
            // reports it as CANCELLED_LOADING.
            if (newStatus != PlaylistStatus.UNKNOWN) {
                setStatus(newStatus);
            }
        }
        return result;
    }

    /**
     * Reads the same preferences file and key that saveStatus writes, so any component can see the
     * service's progress without binding to it; with nothing stored yet the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.lorrario.lagukenanganakustik.Audioplayer_1616383963_eb13c47535.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Both the action strings and the broadcast strings this class uses begin with this prefix.
     */
    public static String getActionPrefix() {
        return "com.lorrario.lagukenanganakustik.Audioplayer_1616383963_eb13c47535.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; any other input, or an IOException from
     * the write, falls through to ERROR_SAVING and an error broadcast. On success the status
     * becomes SAVED and PLAYLIST_SAVED is sent.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                // Returning here skips the error reporting at the end of the method.
                return;
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Updates the field and the stored copy together, so the status in error broadcasts and the
     * one readStatus returns always agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lorrario.lagukenanganakustik.Audioplayer_1616383963_eb13c47535.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lorrario.lagukenanganakustik.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key,
                            PlaylistStatus status) {
        SharedPreferences statusPreferences = getSharedPreferences(
                "com.lorrario.lagukenanganakustik.Audioplayer_1616383963_eb13c47535.PlaylistManager", MODE_PRIVATE);
        if (statusPreferences != null) {
            SharedPreferences.Editor editor = statusPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows, and a receiver calling readStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status field, so callers set the error status first;
     * filename and id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename,
                                    String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lorrario.lagukenanganakustik.Audioplayer_1616383963_eb13c47535.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lorrario.lagukenanganakustik.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.lorrario.lagukenanganakustik.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcastIntent.putExtra("com.lorrario.lagukenanganakustik.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the neighbouring helpers, this reads the persisted status rather than the field, so it
     * works from components that hold no reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent reaches onHandleIntent, so every broadcast method can
        // use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is marked CANCELLED unless the service status is SAVING, and a
        // started or running expansion is cancelled; the worker notices these flags when its
        // current step returns.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {
            storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
        }
        if (builder != null && (builder.isStarted() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lorrario.lagukenanganakustik.Audioplayer_1616383963_eb13c47535.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before anything else, so isLoadingOrExpanding reports it at
                // once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.lorrario.lagukenanganakustik.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.lorrario.lagukenanganakustik.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals overrides the load result, and only a
                    // CANCELLED_LOADING error is broadcast.
                    if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.lorrario.lagukenanganakustik.Audioplayer_1616383963_eb13c47535.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.lorrario.lagukenanganakustik.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.lorrario.lagukenanganakustik.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.lorrario.lagukenanganakustik.Audioplayer_1616383963_eb13c47535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.lorrario.lagukenanganakustik.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.lorrario.lagukenanganakustik.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
                // Reached only when the filename is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
            } else if ("com.lorrario.lagukenanganakustik.Audioplayer_1616383963_eb13c47535.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND builds a new playlist with the current playlist's id, title, description,
                // album, artist and genre plus tracks from four string-array resources named by
                // the intent.
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist playlist = currentPlaylist;
                Playlist result = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing resource-id extra defaults to 0.
                    int filesResId = intent.getIntExtra("com.lorrario.lagukenanganakustik.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.lorrario.lagukenanganakustik.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.lorrario.lagukenanganakustik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.lorrario.lagukenanganakustik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.lorrario.lagukenanganakustik.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this check, because "".equals(null) is false;
                    // savePlaylist later rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.lorrario.lagukenanganakustik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (this.builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                builder.description = playlist.description;
                                builder.album = playlist.album;
                                builder.artist = playlist.artist;
                                builder.genre = playlist.genre;
                                // addTracks receives the four arrays in the order files, titles,
                                // descriptions, trackTypes.
                                result = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled by CANCEL or onDestroy discards any result and ends the
                    // expansion as CANCELLED_EXPANDING.
                    if (this.builder != null && this.builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.lorrario.lagukenanganakustik.Audioplayer_1616383963_eb13c47535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so a later SAVE writes the expanded version.
                            currentPlaylist = result;
                            broadcastIntent.putExtra("com.lorrario.lagukenanganakustik.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    // Saving happens after the EXPANDED broadcast; savePlaylist moves the stored
                    // status from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if ("com.lorrario.lagukenanganakustik.Audioplayer_1616383963_eb13c47535.PlaylistManager.action.SAVE".equals(action)) {
                // Set here as well, because savePlaylist sets SAVING only for a valid playlist and
                // filename.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.lorrario.lagukenanganakustik.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.lorrario.lagukenanganakustik.Audioplayer_1616383963_eb13c47535.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lorrario.lagukenanganakustik.Audioplayer_1616383963_eb13c47535.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation for a load or
                // expansion still in progress.
                stopSelf();
            }
        }
        // The superclass queues every intent for onHandleIntent, CANCEL included, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
