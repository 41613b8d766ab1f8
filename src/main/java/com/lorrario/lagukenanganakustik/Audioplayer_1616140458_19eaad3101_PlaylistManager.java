/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * chosen by the action of each incoming intent, and reports each outcome as a local broadcast.
 * Every step records a PlaylistStatus in the volatile field and in private SharedPreferences, so
 * other components can poll progress through the static readStatus helpers without binding. The
 * static loadedPlaylist carries the playlist between requests: a load sets it, a save writes it,
 * and an expand rebuilds it from string-array resources and replaces it. Cancel requests arrive
 * through onStartCommand on the main thread and set flags that the worker checks after each step.
 */
package com.lorrario.lagukenanganakustik;

import android.app.AlarmManager;
import android.app.IntentService;

public class Audioplayer_1616140458_19eaad3101_PlaylistManager extends IntentService {
    /**
     * The action strings and the broadcast strings all begin with ACTION_PREFIX, while the extra
     * keys use a separate, shorter prefix.
     */
    private static final java.lang.String ACTION_LOAD = "com.lorrario.lagukenanganakustik.Audioplayer_1616140458_19eaad3101.PlaylistManager.action.LOAD";
    private static final java.lang.String ACTION_SAVE = "com.lorrario.lagukenanganakustik.Audioplayer_1616140458_19eaad3101.PlaylistManager.action.SAVE";
    private static final java.lang.String ACTION_EXPAND = "com.lorrario.lagukenanganakustik.Audioplayer_1616140458_19eaad3101.PlaylistManager.action.EXPAND";
    private static final java.lang.String ACTION_CANCEL = "com.lorrario.lagukenanganakustik.Audioplayer_1616140458_19eaad3101.PlaylistManager.action.CANCEL";
    private static final java.lang.String ACTION_PREFIX = "com.lorrario.lagukenanganakustik.Audioplayer_1616140458_19eaad3101.PlaylistManager.";
    /**
     * Private preferences file whose only key, PREF_STATUS, holds the enum name of the last status
     * set.
     */
    private static final java.lang.String PREFS_NAME = "com.lorrario.lagukenanganakustik.Audioplayer_1616140458_19eaad3101.PlaylistManager";
    private static final java.lang.String PREF_STATUS = "STATUS";
    private static final java.lang.String BROADCAST_PLAYLIST_SAVED = "com.lorrario.lagukenanganakustik.Audioplayer_1616140458_19eaad3101.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final java.lang.String BROADCAST_PLAYLIST_LOADED = "com.lorrario.lagukenanganakustik.Audioplayer_1616140458_19eaad3101.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final java.lang.String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorrario.lagukenanganakustik.Audioplayer_1616140458_19eaad3101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final java.lang.String BROADCAST_PLAYLIST_EXPANDED = "com.lorrario.lagukenanganakustik.Audioplayer_1616140458_19eaad3101.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final java.lang.String BROADCAST_ERROR = "com.lorrario.lagukenanganakustik.Audioplayer_1616140458_19eaad3101.PlaylistManager.broadcast.ERROR";
    private static final java.lang.String EXTRA_FILENAME = "com.lorrario.lagukenanganakustik.PlaylistManager.extra.FILENAME";
    private static final java.lang.String EXTRA_PLAYLIST_ID = "com.lorrario.lagukenanganakustik.PlaylistManager.extra.PLAYLIST_ID";
    private static final java.lang.String EXTRA_MAX_AGE_MILLISECS = "com.lorrario.lagukenanganakustik.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final java.lang.String EXTRA_STATUS = "com.lorrario.lagukenanganakustik.PlaylistManager.extra.STATUS";
    private static final java.lang.String EXTRA_FILES_RES_ID = "com.lorrario.lagukenanganakustik.PlaylistManager.extra.FILES_RES_ID";
    private static final java.lang.String EXTRA_TITLES_RES_ID = "com.lorrario.lagukenanganakustik.PlaylistManager.extra.TITLES_RES_ID";
    private static final java.lang.String EXTRA_DESCRIPTIONS_RES_ID = "com.lorrario.lagukenanganakustik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final java.lang.String EXTRA_TRACK_TYPES_RES_ID = "com.lorrario.lagukenanganakustik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final java.lang.String EXTRA_SAVE_AFTER_EXPANDING = "com.lorrario.lagukenanganakustik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * These three are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread to cancel work.
     */
    private volatile com.lorrario.lagukenanganakustik.Playlist.PlaylistStorage storage;
    private volatile com.lorrario.lagukenanganakustik.Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives this service instance and hands a playlist from one request to the
     * next, or to static callers.
     */
    private static com.lorrario.lagukenanganakustik.Playlist loadedPlaylist;
    /**
     * Set by a cancel request and never cleared in this instance, so any later request that the
     * same instance handles also sees it.
     */
    private volatile boolean cancelled;

    public Audioplayer_1616140458_19eaad3101_PlaylistManager() {
        super("Audioplayer_1616140458_19eaad3101_PlaylistManager");
        // Only the in-memory field starts as UNKNOWN; the preferences keep whatever value was last
        // written until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, which only compares ages
     * when the limit is above zero; without this extra, onHandleIntent would use one day.
     */
    static android.content.Intent createLoadIntent(android.content.Context context, java.lang.String filename) {
        android.content.Intent intent = new android.content.Intent(ACTION_LOAD, null, context, Audioplayer_1616140458_19eaad3101_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The age is now minus storage.timestamp. Example: with a one-day limit of 86,400,000 ms and a
     * timestamp 90,000,000 ms old, the age exceeds the limit, so the status becomes STALE and the
     * playlist is never read. A negative age, meaning a timestamp later than now, also counts as
     * stale.
     */
    private com.lorrario.lagukenanganakustik.Playlist loadPlaylist(java.lang.String filename, long maxAgeMillis) {
        com.lorrario.lagukenanganakustik.Playlist playlist = null;
        // Storing the new instance in the field lets a cancel request on the main thread mark this
        // load as cancelled.
        storage = new com.lorrario.lagukenanganakustik.Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                // The time is taken before open, so the time spent opening does not add to the
                // age.
                long now = java.lang.System.currentTimeMillis();
                storage.open(this, filename);
                // If the storage reports cancelled but not failed, this method sets no status; the
                // caller then sees the cancellation and sets CANCELLED_LOADING.
                if ((!storage.isCancelled()) && (!storage.hasFailed())) {
                    long timeStored = now - storage.timestamp;
                    if (maxAgeMillis > 0 && ((timeStored < 0) || (timeStored > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before the caller decides
                        // between the loaded and cancelled broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (java.io.FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null on stale, cancelled, failed, missing or unreadable input; the status set here, or
        // CANCELLED_LOADING that the caller sets for a cancelled load, tells these cases apart.
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
     * if the stored name is not a constant of the enum.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            java.lang.String status_name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(status_name);
        }
        return status;
    }

    /**
     * Receivers can use this prefix to recognise both the requests and the broadcasts of this
     * service.
     */
    public static java.lang.String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(com.lorrario.lagukenanganakustik.Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
     * storage. Otherwise the status goes from SAVING to SAVED, or to ERROR_SAVING if write throws,
     * and each outcome is broadcast.
     */
    private void savePlaylist(com.lorrario.lagukenanganakustik.Playlist playlist, java.lang.String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            storage = new com.lorrario.lagukenanganakustik.Playlist.PlaylistStorage(playlist);
            if (storage != null) {
                try {
                    storage.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field and the preferences are updated together, so readStatus callers and broadcastError
     * see the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PREF_STATUS, newStatus);
    }

    private void broadcastSaved(java.lang.String filename) {
        android.content.Intent resultIntent = new android.content.Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * commit writes synchronously, so the new value can be read as soon as setStatus returns.
     */
    private void putStatus(java.lang.String key, PlaylistStatus status) {
        android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor prefs_editor = prefs.edit();
            if (prefs_editor != null) {
                prefs_editor.putString(key, status.name());
                prefs_editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, which tells receivers which failure occurred.
     * The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(java.lang.String filename, java.lang.String playlist_id) {
        android.content.Intent resultIntent = new android.content.Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // Every call site runs setStatus first, so this reports the failure that was just
        // recorded.
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    static com.lorrario.lagukenanganakustik.Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted value, so they reflect the last status written by any
     * instance, even after the service has stopped.
     */
    static boolean isExpanding(android.content.ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @java.lang.Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and the framework calls onCreate before any
        // intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @java.lang.Override
    public void onDestroy() {
        // Cancel any in-progress operations
        if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isLoading() || storage.isSaving())) {
            storage.state = com.lorrario.lagukenanganakustik.Playlist.PlaylistStorage.LoadState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @java.lang.Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        if (intent != null) {
            java.lang.String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = com.lorrario.lagukenanganakustik.Playlist.PlaylistStorage.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @java.lang.Override
    protected void onHandleIntent(android.content.Intent intent) {
        if (intent != null) {
            final java.lang.String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final java.lang.String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long max_age_millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                // LOADING is persisted before the filename is checked, so pollers see the request
                // at once.
                setStatus(PlaylistStatus.LOADING);
                if ((filename != null) && (!"".equals(filename))) {
                    com.lorrario.lagukenanganakustik.Playlist playlist = loadPlaylist(filename, max_age_millis);
                    // Cancellation is checked only after loadPlaylist returns, so a playlist that
                    // was read successfully is still reported as CANCELLED_LOADING if a cancel
                    // arrived meanwhile, even though AudioService has already been told about it.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            android.content.Intent resultIntent = new android.content.Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // This makes the playlist available to later save and expand requests.
                            setLoadedPlaylist(playlist);
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {
                        android.content.Intent resultIntent = new android.content.Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // The status attached here is the one loadPlaylist left behind, such as
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                final java.lang.String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save writes whatever the static field holds; if nothing has been loaded,
                // savePlaylist reports ERROR_SAVING.
                com.lorrario.lagukenanganakustik.Playlist playlist = loadedPlaylist;
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                com.lorrario.lagukenanganakustik.Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    final java.lang.String loadedPlaylistId = loadedPlaylist.id;
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final java.lang.String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set,
                    // savePlaylist is called and reports ERROR_SAVING.
                    final boolean save_after_expanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    com.lorrario.lagukenanganakustik.Playlist expandedPlaylist;
                    // A cancel that arrived before this request started skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        expandedPlaylist = null;
                    } else if (loadedPlaylist != null) {
                        android.content.res.Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field so that onStartCommand or
                            // onDestroy can cancel it while addTracks and build run. Its metadata
                            // is copied from the loaded playlist; only the tracks come from the
                            // resource arrays.
                            expander = new com.lorrario.lagukenanganakustik.Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                final java.lang.String[] files = res.getStringArray(files_res_id);
                                final java.lang.String[] titles = res.getStringArray(titles_res_id);
                                final java.lang.String[] descriptions = res.getStringArray(descriptions_res_id);
                                final java.lang.String[] track_types = res.getStringArray(track_types_res_id);
                                expander.description = loadedPlaylist.description;
                                expander.genre = loadedPlaylist.genre;
                                expander.artist = loadedPlaylist.artist;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, track_types).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Cancellation of the builder takes precedence over any playlist it managed to
                    // build.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            android.content.Intent resultIntent = new android.content.Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Replacing the loaded playlist means a later save request writes the
                            // expanded version.
                            setLoadedPlaylist(expandedPlaylist);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        if (save_after_expanding) {
                            // Saving overwrites the EXPANDED status with SAVED or ERROR_SAVING and
                            // sends its own broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    // With no playlist loaded, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
}
