/*
 * Runs the same scenarios against both audio player screens, with parameters for the screen's
 * class name and for the tag that its info dialog shows as the detail line. Each screen's playlist
 * manager class is found by the name of the screen plus "_PlaylistManager". start() launches the
 * activity and then plays the manager's part, handling each service intent the activity started so
 * that the tracks reach the list. Tracks are either expanded from resource arrays or read from a
 * playlist file written beforehand. Taps and long presses then drive playback, playlist links
 * fetched from a local HTTP server and the track info dialog, with Robolectric's media shadows
 * supplying durations, tags and failures.
 */
package com.lorrario.lagukenanganakustik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

/** The two audio player screens, each through the same jobs. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreensTest {

    /**
     * Each row holds the screen class name, the MediaMetadataRetriever key that screen shows as
     * its detail line, and the value stored for that key.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audioplayer_1616140458_19eaad3101", MediaMetadataRetriever.METADATA_KEY_YEAR, "1978"},
                {"Audioplayer_1616383963_eb13c47535", MediaMetadataRetriever.METADATA_KEY_GENRE, "Acoustic"}});
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final String screen;
    private final int detailKey;
    private final String detail;
    private final Class<? extends AudioPlayerActivity> screenClass;
    private final Class<?> managerClass;
    private HttpServer server;
    private AudioPlayerActivity activity;

    public PlayerScreensTest(String screen, int detailKey, String detail) throws Exception {
        this.screen = screen;
        this.detailKey = detailKey;
        this.detail = detail;
        // Loaded by name, so each screen class must exist in this package and extend
        // AudioPlayerActivity.
        screenClass = Class.forName("com.lorrario.lagukenanganakustik." + screen).asSubclass(AudioPlayerActivity.class);
        managerClass = Class.forName("com.lorrario.lagukenanganakustik." + screen + "_PlaylistManager");
    }

    @Before
    public void setUp() throws IOException {
        TestSupport.resetBroadcasts();
        // An M3U list with two relative entries. A fetch is expected to resolve them against the
        // list's own URL on this server.
        server = TestSupport.serve("/list.m3u", 200, "audio/x-mpegurl", "#EXTM3U\nfirst.mp3\nsecond.mp3\n".getBytes());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts the screen and hands the manager intents that it starts on to the manager. */
    private ListView start() {
        // Setting up the activity makes it start its playlist manager by a service intent.
        // Robolectric only records that start and does not run the service.
        activity = Robolectric.buildActivity(screenClass).setup().get();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
             intent = shadowOf(app).getNextStartedService()) {
            // A new manager per intent. Handling it on this thread and then idling delivers the
            // manager's broadcasts to the activity before the next intent, and before the list is
            // read.
            Object manager = Robolectric.buildService(managerClass.asSubclass(android.app.Service.class)).create().get();
            ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ClassParameter.from(Intent.class, intent));
            TestSupport.idle();
        }
        return (ListView) activity.findViewById(R.id.tracks);
    }

    /** Starts the screen on a saved playlist file of the given tracks. */
    private ListView startWith(AudioItem... tracks) throws IOException {
        // The playlist is written under the screen's class name plus ".playlist", the file that
        // start() then makes the manager load.
        Playlist playlist = new Playlist("saved", "Saved playlist");
        playlist.tracks.addAll(Arrays.asList(tracks));
        new Playlist.PlaylistStorage(playlist).write(app, screen + ".playlist");
        return start();
    }

    private TextView infoView(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void withoutASavedFileTheTracksAreExpandedFromTheArrays() {
        // With no saved file, the manager expands the screen's resource arrays into the three
        // tracks and saves them to that file.
        app.deleteFile(screen + ".playlist");
        ListView list = start();

        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Lagu 1", list.getAdapter().getItem(0));
        assertTrue(app.getFileStreamPath(screen + ".playlist").exists());
    }

    @Test
    public void aTapPlaysTheTrackWithANotificationNamingTrackAndPlaylist() throws IOException {
        // Registers a 1000 ms track with no preparation delay, so the shadow player can prepare
        // and start this URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://example.com/song.mp3"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ListView list = startWith(new AudioItem("https://example.com/song.mp3", "Song", "", "file"));
        assertEquals(1, list.getAdapter().getCount());

        // Position 0 is the only track. The click starts AudioService by intent, which is then
        // built with that intent and run by hand.
        list.performItemClick(null, 0, 0);
        Intent play = shadowOf(app).getNextStartedService();
        AudioService service = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1).get();
        TestSupport.idle();

        // The notification takes its title from the track and its text from the saved playlist's
        // title.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Song", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Saved playlist", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aPlaylistLinkPlaysItsFirstEntry() throws Exception {
        // The "playlist" type makes a tap fetch the link rather than play it. The relative entry
        // first.mp3 resolves to the same server, so the started service's data is the server URL
        // for /first.mp3.
        ListView list = startWith(new AudioItem(TestSupport.url(server, "/list.m3u"), "Link", "", "playlist"));

        list.performItemClick(null, 0, 0);
        // The fetch ends on a background thread, so the looper is idled until a service start
        // shows up.
        TestSupport.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(TestSupport.url(server, "/first.mp3"), shadowOf(app).getNextStartedService().getDataString());
    }

    @Test
    public void aMissingPlaylistShowsTheFailure() throws Exception {
        // The server has no handler for this path, so it answers with an error status.
        String missing = TestSupport.url(server, "/missing.m3u");
        ListView list = startWith(new AudioItem(missing, "Link", "", "playlist"));

        list.performItemClick(null, 0, 0);
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(missing));
    }

    @Test
    public void aLongPressShowsTheTagsOfTheFile() throws Exception {
        String url = "https://example.com/tagged.mp3";
        // The empty header map builds the same DataSource key that the screen's retriever is
        // expected to use for this URL.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ebiet");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Camelia");
        // The third tag differs by screen: the year for one and the genre for the other.
        ShadowMediaMetadataRetriever.addMetadata(source, detailKey, detail);
        ListView list = startWith(new AudioItem(url, "Tagged", "", "file"));

        // The listener is called directly, so the test does not need a laid-out row view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The tags are read away from the main thread, so the test waits for the AlertDialog to
        // appear.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Tagged", infoView(R.id.info_title).getText().toString());
        assertEquals("Ebiet", infoView(R.id.info_artist).getText().toString());
        assertEquals("Camelia", infoView(R.id.info_album).getText().toString());
        assertEquals(detail, infoView(R.id.info_detail).getText().toString());
        assertEquals(url, infoView(R.id.info_file).getText().toString());
    }

    @Test
    public void aLongPressOnAStreamShowsItsTitleAndFileOnly() throws Exception {
        // A stream is not read for tags. The dialog shows at once, with the artist line left
        // empty.
        ListView list = startWith(new AudioItem("https://example.com/live", "Live", "", "stream"));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        TestSupport.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Live", infoView(R.id.info_title).getText().toString());
        assertEquals("", infoView(R.id.info_artist).getText().toString());
        assertEquals("https://example.com/live", infoView(R.id.info_file).getText().toString());
    }

    @Test
    public void aFailingReadShowsTheToast() throws Exception {
        String url = "https://example.com/broken.mp3";
        // setDataSource on this URL throws, which must end in the toast rather than the dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        ListView list = startWith(new AudioItem(url, "Broken", "", "file"));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
