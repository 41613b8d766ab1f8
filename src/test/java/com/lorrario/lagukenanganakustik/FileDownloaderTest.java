/*
 * Drives the FileDownloader service directly through onHandleIntent against a local HTTP server
 * and checks the local broadcasts it sends. TestSupport.record collects the four broadcast actions
 * in order, and idling the main looper delivers them before the asserts run. Each request names a
 * source URL, a target path and one extra of its own, so the tests can check that the file is
 * written and that the extra comes back on the result. A Gate holds one response half sent, which
 * keeps a download running long enough to be cancelled from the test thread.
 */
package com.lorrario.lagukenanganakustik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The service is built by Robolectric, but its work is invoked by hand so each request runs
 * synchronously on the calling thread.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * A fresh directory per test for the downloaded files, removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The bytes every served path returns; downloads are compared byte for byte against them.
     */
    private final byte[] body = "ID3 audio bytes".getBytes(StandardCharsets.UTF_8);
    private HttpServer server;
    private FileDownloader downloader;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        // Clears the LocalBroadcastManager singleton first, so the recorder below is the only
        // receiver and earlier tests' receivers hear nothing.
        TestSupport.resetBroadcasts();
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        broadcasts = TestSupport.record(RuntimeEnvironment.getApplication(), FileDownloader.BROADCAST_DOWNLOADING,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
    }

    @After
    public void tearDown() {
        // Only tests that started a server have one to stop; a delay of 0 closes it at once.
        if (server != null) server.stop(0);
    }

    /**
     * The extra "request" with the value "kept" lets the tests check that extras of the request
     * are carried into the broadcast that reports the result.
     */
    private Intent request(String path, File to) {
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, TestSupport.url(server, path))
                .putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath())
                .putExtra("request", "kept");
    }

    @Test
    public void downloadWritesTheFileAndBroadcastsItsSteps() throws Exception {
        server = TestSupport.serve("/song.mp3", 200, "audio/mpeg", body);
        File to = new File(folder.getRoot(), "song.mp3");
        downloader.onHandleIntent(request("/song.mp3", to));
        // The broadcasts are queued on the main looper, so they only reach the recorder once it is
        // idled.
        TestSupport.idle();

        // TestSupport.actions keeps only the text after the last dot of each action, so the full
        // names reduce to DOWNLOADING and DOWNLOADED.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), TestSupport.actions(broadcasts));
        Intent downloaded = broadcasts.get(1);
        assertEquals(to.getAbsolutePath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals("kept", downloaded.getStringExtra("request"));
        assertTrue(Arrays.equals(body, Files.readAllBytes(to.toPath())));
    }

    /**
     * The target here is the folder itself. The download is expected to land in that folder under
     * the URL's last path segment, track.mp3.
     */
    @Test
    public void aFolderTakesTheFileNameFromTheUrl() throws Exception {
        server = TestSupport.serve("/music/track.mp3", 200, "audio/mpeg", body);
        downloader.onHandleIntent(request("/music/track.mp3", folder.getRoot()));

        assertTrue(Arrays.equals(body, Files.readAllBytes(new File(folder.getRoot(), "track.mp3").toPath())));
    }

    @Test
    public void errorsAreBroadcastWithAMessage() throws Exception {
        // The content type carries a charset parameter. The error message is expected to contain
        // the bare type text/html, which is the type the request lists as unacceptable.
        server = TestSupport.serve("/page", 200, "text/html; charset=utf-8", body);
        server.createContext("/missing", exchange -> {
            // A response length of -1 sends the 404 with no body at all.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        Intent html = request("/page", new File(folder.getRoot(), "page")).putStringArrayListExtra(
                FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<String>(Arrays.asList("text/html")));
        downloader.onHandleIntent(html);
        downloader.onHandleIntent(request("/missing", new File(folder.getRoot(), "missing")));
        // With no target path extra, the request is incomplete, and the service is expected to
        // broadcast the invalid-parameters string.
        Intent noPath = request("/page", folder.getRoot());
        noPath.removeExtra(FileDownloader.EXTRA_TO_PATH);
        downloader.onHandleIntent(noPath);
        TestSupport.idle();

        List<String> messages = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(FileDownloader.BROADCAST_ERROR)) {
                messages.add(intent.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
            }
        }
        // There is one ERROR broadcast per failing request, in the order the requests were
        // handled: the refused type, the 404 and then the missing path.
        assertEquals(3, messages.size());
        assertTrue(messages.get(0), messages.get(0).contains("text/html"));
        assertTrue(messages.get(1), messages.get(1).contains("404"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters), messages.get(2));
    }

    @Test
    public void cancelEndsTheDownloadWithoutAnError() throws Exception {
        // The download blocks mid-body until the test releases the gate, so the cancel arrives
        // while it is still running.
        TestSupport.Gate gate = new TestSupport.Gate();
        server = TestSupport.serve("/slow.mp3", 200, "audio/mpeg", body, gate);
        File to = new File(folder.getRoot(), "slow.mp3");
        // onHandleIntent blocks until the body is fully read, so it runs on its own thread while
        // this thread sends the cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request("/slow.mp3", to)));
        worker.start();
        // Waits until half the body is sent, which means the download has started writing.
        gate.arrived.await();

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL)
                .putExtra(FileDownloader.EXTRA_FROM_URI, TestSupport.url(server, "/slow.mp3"));
        // The cancel names the same URL as the running download. It goes through onStartCommand
        // and onHandleIntent both, as a started service would receive it.
        downloader.onStartCommand(cancel, 0, 2);
        downloader.onHandleIntent(cancel);
        // Lets the rest of the body go so the worker can finish and join returns.
        gate.release.countDown();
        worker.join();
        TestSupport.idle();

        assertTrue(TestSupport.actions(broadcasts).contains("CANCELLED"));
        assertFalse(TestSupport.actions(broadcasts).contains("ERROR"));
        // The cancelled download must leave no file behind at the target path.
        assertFalse(to.exists());
    }
}
