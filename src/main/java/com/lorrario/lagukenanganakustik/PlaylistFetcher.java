/*
 * doInBackground reads the text at the first URL, trims each line and drops blank ones, and treats
 * the text as PLS when its first line is [playlist], otherwise as M3U. Each entry is resolved
 * against the playlist's URL, so relative names become absolute. The url and status fields are set
 * on the worker thread and read in onPostExecute, which AsyncTask runs after doInBackground
 * returns.
 */
package com.lorrario.lagukenanganakustik;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches an M3U or PLS playlist from a URL off the main thread, and answers on the main thread:
 * onStatus with STATUS_UNREADABLE or STATUS_EMPTY when it has no entries, then onResult.
 */
@SuppressWarnings("deprecation")
public class PlaylistFetcher extends AsyncTask<String, Void, PlaylistResult> {

    public interface Callback {
        void onStatus(String url, int status);

        void onResult(PlaylistResult result);
    }

    public static final int STATUS_UNREADABLE = -1;
    public static final int STATUS_EMPTY = -3;

    private final Callback callback;
    private String url;
    /**
     * Stays 0 when entries were found; only the two negative codes are ever set.
     */
    private int status;

    public PlaylistFetcher(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected PlaylistResult doInBackground(String... urls) {
        url = urls[0];
        PlaylistResult result = new PlaylistResult();
        try {
            URL base = new URL(url);
            List<String> lines = new ArrayList<String>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(base.openStream(), "UTF-8"))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (line.trim().length() > 0) lines.add(line.trim());
                }
            }
            boolean pls = !lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]");
            for (String line : lines) {
                // PLS entries are File1=..., File2=...; M3U entries are the lines that are no comment.
                String entry = null;
                if (pls && line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 0) {
                    entry = line.substring(line.indexOf('=') + 1).trim();
                } else if (!pls && !line.startsWith("#")) {
                    entry = line;
                }
                // A malformed entry throws MalformedURLException, an IOException, so one bad entry
                // empties the whole result.
                if (entry != null) result.entries.add(new URL(base, entry).toString());
            }
        } catch (IOException e) {
            status = STATUS_UNREADABLE;
            // Entries added before the failure are dropped, so a failed fetch returns an empty
            // result.
            result.entries.clear();
            return result;
        }
        if (result.entries.isEmpty()) status = STATUS_EMPTY;
        return result;
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        // onStatus comes first, and only for a nonzero status; onResult follows in every case.
        if (status != 0) callback.onStatus(url, status);
        callback.onResult(result);
    }
}
