/*
 * Puts each of the three PlaylistManager services through the same load, expand, save and cancel
 * jobs, reaching their static members by reflection. Each manager supplies its own action prefix,
 * and its requests and broadcasts are built from that prefix. Its static playlist is reached
 * through a get/set pair whose name differs by class. Each intent goes straight to onHandleIntent,
 * and the main looper is then idled so that the recorder holds the broadcasts. The tests check the
 * broadcast order, the STATUS extra and the status that readStatus reports afterwards.
 */
package com.lorrario.lagukenanganakustik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The three PlaylistManager services, each through the same jobs. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * The prefix of every extra key the managers read and send, joined to names such as FILENAME
     * or STATUS.
     */
    private static final String EXTRA = "com.lorrario.lagukenanganakustik.PlaylistManager.extra.";

    /**
     * Each row holds a manager class name and the name of its static playlist property, used as
     * "get" or "set" plus that name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {"Audioplayer_1616139216_786afb8af9_PlaylistManager", "LoadedPlaylist"},
                {"Audioplayer_1616140458_19eaad3101_PlaylistManager", "LoadedPlaylist"},
                {"Audioplayer_1616383963_eb13c47535_PlaylistManager", "CurrentPlaylist"}});
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Class<? extends IntentService> managerClass;
    private final String playlistName;
    /**
     * Taken from the class's own getActionPrefix in setUp. Action names and broadcast names are
     * both built on it.
     */
    private String prefix;
    private IntentService manager;
    private List<Intent> broadcasts;

    public PlaylistManagersTest(String className, String playlistName) throws Exception {
        this.managerClass = Class.forName("com.lorrario.lagukenanganakustik." + className).asSubclass(IntentService.class);
        this.playlistName = playlistName;
    }

    @Before
    public void setUp() {
        TestSupport.resetBroadcasts();
        // Called before anything is recorded, since all five broadcast actions below are built
        // from this prefix.
        prefix = ReflectionHelpers.callStaticMethod(managerClass, "getActionPrefix");
        broadcasts = TestSupport.record(app, prefix + "broadcast.ERROR", prefix + "broadcast.PLAYLIST_LOADED",
                prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.PLAYLIST_SAVED");
        manager = Robolectric.buildService(managerClass).create().get();
        // The playlist is static and outlives a test, so it is cleared before each one.
        setPlaylist(null);
    }

    private void setPlaylist(Playlist playlist) {
        ReflectionHelpers.callStaticMethod(managerClass, "set" + playlistName, ClassParameter.from(Playlist.class, playlist));
    }

    private Playlist getPlaylist() {
        return ReflectionHelpers.callStaticMethod(managerClass, "get" + playlistName);
    }

    private PlaylistStatus readStatus() {
        // readStatus takes a ContextWrapper, so the parameter type is given explicitly for the
        // reflective lookup.
        return ReflectionHelpers.callStaticMethod(managerClass, "readStatus", ClassParameter.from(ContextWrapper.class, app));
    }

    private Intent request(String action, String filename) {
        // The action is the prefix plus "action." plus the job name, and the target file goes in
        // the FILENAME extra.
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private void handle(Intent intent) {
        // Called by reflection, and then the looper is idled so the local broadcasts from this
        // request are recorded before the asserts.
        ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        TestSupport.idle();
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void expandAndSave(String filename) {
        // An empty playlist with a name and title is set first; expanding is expected to fill it
        // from the arrays.
        setPlaylist(new Playlist.PlaylistBuilder("kenangan", "Kenangan Akustik").build());
        // The four array ids come from one player screen. Because SAVE_AFTER_EXPANDING is set, the
        // EXPANDED broadcast is followed by SAVED.
        handle(request("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1616140458_19eaad3101_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1616140458_19eaad3101_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1616140458_19eaad3101_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1616140458_19eaad3101_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void loadingAMissingFileIsNotFound() {
        handle(request("LOAD", "missing.playlist"));

        // A missing file sends only PLAYLIST_NOT_LOADED, with NOT_FOUND both in the broadcast and
        // from readStatus.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), TestSupport.actions(broadcasts));
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, readStatus());
    }

    @Test
    public void anExpandedPlaylistIsSavedAndLoadsWithTheSameTracks() {
        expandAndSave("expanded.playlist");
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), TestSupport.actions(broadcasts));
        // The manager hands the very same playlist object to AudioService's static field, not a
        // copy.
        assertSame(getPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        assertEquals(PlaylistStatus.SAVED, readStatus());

        // Clearing the playlist forces the load below to read the file back.
        setPlaylist(null);
        handle(request("LOAD", "expanded.playlist"));
        // Index 2, because the first two recorded broadcasts are EXPANDED and SAVED.
        assertEquals("PLAYLIST_LOADED", TestSupport.actions(broadcasts).get(2));
        assertEquals(PlaylistStatus.FRESH, readStatus());
        List<String> titles = new ArrayList<String>();
        for (AudioItem track : getPlaylist().tracks) titles.add(track.title);
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audioplayer_1616140458_19eaad3101_titles)),
                titles);
        assertEquals("Kenangan Akustik", getPlaylist().title);
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
        expandAndSave("old.playlist");
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age given below.
        Thread.sleep(5);
        handle(request("LOAD", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));

        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, readStatus());
    }

    @Test
    public void anEmptyFileNameIsAnErrorLoading() {
        // An empty file name fails the load with ERROR and nothing else, and the status becomes
        // ERROR_LOADING.
        handle(request("LOAD", ""));

        assertEquals(Arrays.asList("ERROR"), TestSupport.actions(broadcasts));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus());
    }

    @Test
    public void cancelEndsALoadCancelled() {
        expandAndSave("cancelled.playlist");
        // The cancel goes through onStartCommand before the load is handled. The load then ends
        // with an ERROR broadcast whose status is CANCELLED_LOADING, after the EXPANDED and SAVED
        // broadcasts at indexes 0 and 1.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        handle(request("LOAD", "cancelled.playlist"));

        assertEquals("ERROR", TestSupport.actions(broadcasts).get(2));
        assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus());
    }
}
