package com.lorrario.lagukenanganakustik;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Fetches a URL into a file through URLConnection, reporting progress to a listener that may ask
 * the fetch to stop.
 */
public class FileFetcher {

    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        int updateThreshold();

        /** Returns true to ask the fetch to stop. */
        boolean onProgress(long progressBytes);
    }

    /**
     * Fails with an IOException for an HTTP error status or an unacceptable content type. A fetch
     * that the listener stops leaves no file behind.
     */
    public static void fetch(String fromUri, File destination, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        if (connection instanceof HttpURLConnection) {
            int code = ((HttpURLConnection) connection).getResponseCode();
            // Checked before any bytes are read, so an error page is never written to the
            // destination.
            if (code >= 400) throw new IOException("HTTP status " + code + " for " + fromUri);
        }
        String contentType = connection.getContentType();
        if (contentType != null && unacceptableMimeTypes != null) {
            // Parameters are dropped, so "audio/mpeg; charset=x" compares as "audio/mpeg".
            String mimeType = contentType.split(";")[0].trim();
            for (String unacceptable : unacceptableMimeTypes) {
                if (mimeType.equalsIgnoreCase(unacceptable)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
        }
        // -1 when the response gives no length.
        listener.setTotalBytes(connection.getContentLengthLong());

        boolean stopped = false;
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            long progressBytes = 0;
            // The listener is asked for the step again after each report, so it can change it
            // mid-fetch.
            long nextUpdate = listener.updateThreshold();
            int count;
            while (!stopped && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                progressBytes += count;
                if (progressBytes >= nextUpdate) {
                    // Counts from the current total, so one read past several steps reports once.
                    // With a step of 20000 and 8192-byte reads, reports come at 24576, then 49152.
                    nextUpdate = progressBytes + listener.updateThreshold();
                    stopped = listener.onProgress(progressBytes);
                }
            }
            // A last report with the full total unless the listener already stopped; a true here
            // also deletes the file.
            if (!stopped) stopped = listener.onProgress(progressBytes);
        }
        // Runs after both streams have closed.
        if (stopped) destination.delete();
    }
}
