/*
 * Runs PlaylistFetcher on playlists served by a local HTTP server and records what its callback
 * hears, in order: any status codes, then the entries. Because the fetch completes off the main
 * thread, fetch() idles the main looper until an entries line has been recorded. One PLS file with
 * a single entry and one M3U file with only its header cover a playlist that is read and one that
 * is empty.
 */
package com.lorrario.lagukenanganakustik;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFetcherTest {

    /**
     * Set by each test before fetching and stopped after it.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** What the callback heard: each status, then the entries. */
    private List<String> fetch(String path) throws Exception {
        List<String> heard = new ArrayList<String>();
        new PlaylistFetcher(new PlaylistFetcher.Callback() {
            @Override
            public void onStatus(String url, int status) {
                heard.add("status " + status);
            }

            @Override
            public void onResult(PlaylistResult result) {
                heard.add("entries " + result.entries);
            }
        }).execute(TestSupport.url(server, path));
        // A result line is the last thing recorded, so waiting for it also collects every status
        // reported before it.
        TestSupport.idleUntil(() -> heard.size() > 0 && heard.get(heard.size() - 1).startsWith("entries"));
        return heard;
    }

    @Test
    public void plsEntriesAreReadAndAPlaylistWithNoneIsReported() throws Exception {
        // A PLS playlist with one entry, so the result holds only that entry's file URL.
        server = TestSupport.serve("/radio.pls", 200, "audio/x-scpls",
                "[playlist]\nNumberOfEntries=1\nFile1=http://example.com/live\nTitle1=Live\n".getBytes());
        server.createContext("/empty.m3u", exchange -> {
            // Eight bytes is exactly the length of "#EXTM3U\n", so the list holds a header and no
            // entries.
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write("#EXTM3U\n".getBytes());
            exchange.close();
        });

        assertEquals(List.of("entries [http://example.com/live]"), fetch("/radio.pls"));
        // The empty list is reported as status -3 before the empty result.
        assertEquals(List.of("status -3", "entries []"), fetch("/empty.m3u"));
    }
}
