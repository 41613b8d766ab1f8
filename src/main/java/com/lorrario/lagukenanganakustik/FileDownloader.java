/*
 * Downloads one URI per queued intent on the IntentService worker thread into a file or directory,
 * and reports each stage as a local broadcast that copies the request's extras. onHandleIntent
 * reads the extras and calls downloadFile, which holds a Wi-Fi lock while FileFetcher.fetch runs
 * with a ProgressReporter, then sends DOWNLOADED or CANCELLED. A cancel intent is acted on in
 * onStartCommand on the main thread: it sets the volatile cancelled flags and stops the service.
 * ProgressReporter checks its flag on each progress callback and returns true to ask the fetch to
 * stop.
 */
package com.lorrario.lagukenanganakustik;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Action for a cancel request; EXTRA_FROM_URI and EXTRA_TIMESTAMP on it select which download
     * it targets.
     */
    public static final String ACTION_CANCEL = "com.lorrario.lagukenanganakustik.FileDownloader.action.CANCEL";

    /**
     * Status broadcast actions; each broadcast carries all of the request's extras plus
     * EXTRA_FROM_URI.
     */
    public static final String BROADCAST_CANCELLED = "com.lorrario.lagukenanganakustik.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.lorrario.lagukenanganakustik.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.lorrario.lagukenanganakustik.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.lorrario.lagukenanganakustik.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.lorrario.lagukenanganakustik.FileDownloader.broadcast.PROGRESS";

    public static final String EXTRA_FROM_URI = "com.lorrario.lagukenanganakustik.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.lorrario.lagukenanganakustik.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.lorrario.lagukenanganakustik.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lorrario.lagukenanganakustik.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.lorrario.lagukenanganakustik.extra.OVERWRITE";

    /**
     * Extras that the service adds to status broadcasts, not read from requests.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.lorrario.lagukenanganakustik.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.lorrario.lagukenanganakustik.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.lorrario.lagukenanganakustik.extra.TOTAL_BYTES";

    /**
     * Read from both download and cancel intents; 0 means absent, and then any cancel for the
     * matching URI is accepted.
     */
    public static final String EXTRA_TIMESTAMP = "com.lorrario.lagukenanganakustik.extra.TIMESTAMP";

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * These fields describe the request in progress; they are written on the worker thread and
     * read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile boolean cancelled;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download, so a cancel reaches the reporter of the fetch that is running.
     */
    volatile ProgressReporter progressReporter;

    final class ProgressReporter implements FileFetcher.ProgressListener {

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        private String fromUri;
        private Intent intent;
        private long totalBytes;
        volatile boolean cancelled;

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int updateThreshold() {
            // Returns the larger of 5% of totalBytes and 2 MiB: 100,000,000 bytes gives 5,000,000,
            // while 10,000,000 gives 500,000, so 2,097,152 is returned. If totalBytes is still 0,
            // the 2 MiB floor applies.
            return Math.max((int) (totalBytes * 0.05d), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            boolean stop = false;
            // Once cancelled, no further PROGRESS is sent and true is returned to the fetch.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            } else {
                stop = true;
            }
            return stop;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here so the broadcast helpers have a manager before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so a fetch still running when the service is destroyed is told to
        // stop at its next progress callback.
        cancelled = true;
        if (progressReporter != null) progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Kept in fields so a later cancel in onStartCommand can be matched against this request.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing source or destination ends the request with an ERROR broadcast and no
        // download.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File resultFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancel takes precedence over the result, so no DOWNLOADED follows it.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // null here means downloadFile caught an IOException and already broadcast ERROR.
        if (resultFile == null) return;

        // The path sent is the resolved file, which differs from EXTRA_TO_PATH when that named a
        // directory.
        broadcastDownloaded(fromUri, resultFile.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // a cancel request older than the running download is ignored
                boolean valid = false;
                // For example, a cancel stamped 1000 against a download stamped 1200 is ignored,
                // while 1200, 1500 or 0 is accepted.
                if (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp) {
                    valid = true;
                }
                // A cancel without a URI stops whatever is running, and an empty URI stops
                // nothing. Otherwise the URI must equal the current one and the time stamp check
                // must pass.
                if (uri == null || (uri.length() > 0 && uri.equals(this.fromUri) && valid)) {
                    cancelled = true;
                    if (progressReporter != null) progressReporter.cancelled = true;
                    // onHandleIntent reports CANCELLED once the fetch has stopped.
                    stopSelf();
                }
            }
        }
        // Cancel intents are still passed to super and so get queued, where onHandleIntent passes
        // over them.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null) return null;
        File result = null;
        File destinationFile = new File(toPath);

        // When the target is a directory, URLUtil guesses a file name from the URI, and the file
        // is created inside that directory.
        if (destinationFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destinationFile = new File(destinationFile, filename);
        }

        // With overwrite off, an existing file is returned as is: there is no network access and
        // no DOWNLOADING or PROGRESS broadcast, and onHandleIntent still reports DOWNLOADED.
        if (!overwrite && destinationFile.exists()) {
            result = destinationFile;
        } else {
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock;
            // A full-mode Wi-Fi lock keeps the Wi-Fi radio active for the length of the transfer.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees it.
                    wifiLock.setReferenceCounted(false);
                    // If acquire throws UnsupportedOperationException, it is logged and the
                    // download goes ahead without the lock.
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                broadcastDownloading(fromUri, destinationFile.getAbsolutePath(), requestIntent);

                // The reporter gets a copy of the request intent, so its extras go into each
                // PROGRESS broadcast.
                progressReporter = new ProgressReporter(fromUri, new Intent(requestIntent));

                FileFetcher.fetch(fromUri, destinationFile, acceptHeader, unacceptableMimeTypes, progressReporter);

                result = destinationFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), requestIntent);
            } finally {
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
        }

        return result;
    }

    /**
     * Each helper copies the request extras first and then puts EXTRA_FROM_URI, so the fromUri
     * argument overrides any value copied from the request.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_CANCELLED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) statusIntent.putExtras(intent.getExtras());
        statusIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(statusIntent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_DOWNLOADING);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) statusIntent.putExtras(intent.getExtras());
        statusIntent.putExtra(EXTRA_FROM_URI, fromUri);
        // Overwrites the copied EXTRA_TO_PATH with the resolved destination path.
        statusIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(statusIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_DOWNLOADED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) statusIntent.putExtras(intent.getExtras());
        statusIntent.putExtra(EXTRA_FROM_URI, fromUri);
        statusIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(statusIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) statusIntent.putExtras(intent.getExtras());
        statusIntent.putExtra(EXTRA_FROM_URI, fromUri);
        statusIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(statusIntent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_PROGRESS);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) statusIntent.putExtras(intent.getExtras());
        statusIntent.putExtra(EXTRA_FROM_URI, fromUri);
        statusIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        // This is the total last passed to setTotalBytes, or 0 if it was never set.
        statusIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(statusIntent);
    }
}
