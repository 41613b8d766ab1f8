/*
 * Drives AudioCacheService under Robolectric against a local HttpServer that serves a fixed body.
 * Robolectric only records started services, so each test takes the next started Intent for a
 * worker class and calls that worker's onHandleIntent itself, then calls TestSupport.idle.
 * Broadcasts of four AudioCache actions are recorded in setUp, and the asserts compare
 * TestSupport.actions with names such as DELETED.
 */
package com.lorrario.lagukenanganakustik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PREFIX = "com.lorrario.lagukenanganakustik.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] body = "ID3 audio bytes".getBytes();
    private HttpServer server;
    private String uri;
    private List<Intent> broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBroadcasts();
        server = TestSupport.serve("/song.mp3", 200, "audio/mpeg", body);
        uri = TestSupport.url(server, "/song.mp3");
        broadcasts = TestSupport.record(app, PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE",
                PREFIX + "AudioCache.broadcast.DELETED", PREFIX + "AudioCache.broadcast.ERROR",
                PREFIX + "AudioCache.broadcast.DOWNLOADED");
        // create runs onCreate only; each test sends its own commands.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // stop(0) shuts the server without waiting for open exchanges.
        server.stop(0);
    }

    /** The next service that the app started of the class, as Android would hand it on. */
    private Intent next(Class<?> serviceClass) {
        // getNextStartedService removes each intent it returns, so intents of other classes
        // skipped here are gone for later calls.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
             intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) return intent;
        }
        fail("no " + serviceClass.getSimpleName() + " started");
        // fail throws, so this return only meets the method's return type.
        return null;
    }

    private void runDownloader() {
        // Runs the queued request on this thread, then lets the work it posted run.
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(next(FileDownloader.class));
        TestSupport.idle();
    }

    private void runLoader() {
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next(AudioCacheLoader.class));
        TestSupport.idle();
    }

    private Intent download() {
        return new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri);
    }

    @Test
    public void downloadEndsDownloadedAndPinnedThenIsAlreadyInCache() {
        // startId 1; the repeat request below uses 2.
        service.onStartCommand(download(), 0, 1);
        runDownloader();

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
        assertTrue(service.getItem(uri).pinned);
        assertTrue(new File(service.getPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        // No downloader runs for the repeat, and the last broadcast must be ALREADY_IN_CACHE.
        service.onStartCommand(download(), 0, 2);
        TestSupport.idle();
        assertEquals("ALREADY_IN_CACHE", TestSupport.actions(broadcasts).get(broadcasts.size() - 1));
        assertTrue(service.isDownloaded(uri));
    }

    @Test
    public void anOverwriteFetchesTheFileAgain() throws Exception {
        service.download(uri);
        runDownloader();
        File file = new File(service.getPath(uri));
        // Replacing the bytes means matching the body below proves a new fetch rather than the old
        // file.
        Files.write(file.toPath(), "old".getBytes());

        service.onStartCommand(download().putExtra(PREFIX + "extra.OVERWRITE", true), 0, 2);
        runDownloader();
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void offlineANewDownloadIsRefusedAndLeavesNoForegroundNotification() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the service's connectivity check sees the device as
        // offline.
        shadowOf(manager).setActiveNetworkInfo(null);

        assertFalse(service.download(uri));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelEndsCancelled() throws Exception {
        // The test waits on arrived until the slow server holds a request, then counts down
        // release to let it answer.
        TestSupport.Gate gate = new TestSupport.Gate();
        HttpServer slow = TestSupport.serve("/slow.mp3", 200, "audio/mpeg", body, gate);
        uri = TestSupport.url(slow, "/slow.mp3");
        service.download(uri);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Intent request = next(FileDownloader.class);
        // The fetch blocks on the gated server, so it runs on its own thread while the test
        // cancels.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        gate.arrived.await();

        service.cancelDownload(uri);
        // The cancel reaches the downloader as a second started intent, handed to onStartCommand
        // while the first is still inside onHandleIntent.
        downloader.onStartCommand(next(FileDownloader.class), 0, 2);
        gate.release.countDown();
        // Joining first means the worker has finished before idle runs what it posted.
        worker.join();
        TestSupport.idle();
        slow.stop(0);

        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(uri).status);
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        service.download(uri);
        runDownloader();
        String path = service.getPath(uri);

        // delete returns at once; the file goes later, so the test idles until DELETED is
        // broadcast.
        assertTrue(service.delete(uri));
        TestSupport.idleUntil(() -> TestSupport.actions(broadcasts).contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void aSavedCacheLoadsInAFreshService() {
        service.setSizeAndStatus(uri, 42, CacheItem.CacheStatus.DOWNLOADED);
        service.setPinned(uri, true);
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.FILENAME", "saved_cache"), 0, 1);
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(next(AudioCacheSaver.class));
        TestSupport.idle();
        // The map for that name is set to null before a fresh service starts, so the 42 checked
        // below has to come through runLoader.
        AudioCacheService.putCacheMap("saved_cache", null);

        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setCacheFilename("saved_cache");
        runLoader();

        assertEquals(42, fresh.getItem(uri).size);
        assertTrue(fresh.isDownloaded(uri));
    }

    @Test
    public void aLoadAskedForDuringASaveWaitsForIt() {
        service.setSizeAndStatus(uri, 42, CacheItem.CacheStatus.DOWNLOADED);
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.FILENAME", "busy_cache"), 0, 1);
        // A load of the file being saved must wait, so no loader is started yet.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE")
                .putExtra(PREFIX + "extra.FILENAME", "busy_cache"), 0, 2);
        Intent save = next(AudioCacheSaver.class);
        assertNull(shadowOf(app).getNextStartedService());

        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(save);
        TestSupport.idle();
        // Finishing the save starts the waiting loader with the same filename.
        assertEquals("busy_cache", next(AudioCacheLoader.class).getStringExtra(PREFIX + "extra.FILENAME"));
    }

    @Test
    public void loadingAMissingFileBroadcastsAnError() {
        // No file has this name, so the loader's failed read must show up as an ERROR broadcast.
        service.setCacheFilename("missing_cache");
        runLoader();

        assertTrue(TestSupport.actions(broadcasts).contains("ERROR"));
    }

    @Test
    public void mergeAndDeleteBringsTheOtherCacheInAndRemovesItsFile() throws Exception {
        // A separate map saved as other_cache with one pinned URI; the merge should bring that URI
        // in and then remove other_cache.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        other.setPinned("http://example.com/other.mp3", true);
        AudioCacheSaver.save(app, "other_cache", other);

        service.requestMergeAndDelete("other_cache");
        runLoader();

        assertTrue(service.isDownloaded("http://example.com/other.mp3"));
        // The file is removed after more posted work, hence idleUntil rather than a single idle.
        TestSupport.idleUntil(() -> !app.getFileStreamPath("other_cache").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        // The download is requested while earlier_cache is current, and the name changes before it
        // runs. The updater must still record the result in earlier_cache, which
        // AudioCacheLoader.read reads back.
        service.setCacheFilename("earlier_cache");
        service.download(uri);
        service.setCacheFilename("current_cache");
        runDownloader();
        Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(next(AudioCacheUpdater.class));
        TestSupport.idle();

        assertTrue(AudioCacheLoader.read(app, "earlier_cache").isDownloaded(uri));
        assertEquals("DOWNLOADED", TestSupport.actions(broadcasts).get(broadcasts.size() - 1));
    }
}
