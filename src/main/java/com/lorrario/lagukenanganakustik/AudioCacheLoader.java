/*
 * Runs on IntentService's worker thread, one request at a time: reads the named cache file into a
 * map, registers it with AudioCacheService, then reports the outcome as a local broadcast.
 */
package com.lorrario.lagukenanganakustik;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the app's private file FILENAME into a map that it registers with
 * AudioCacheService.putCacheMap, and answers LOADED, FILE_NOT_FOUND or ERROR, handing
 * MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.FILENAME");
        String action;
        try {
            // read must finish first, so a file that fails to parse never reaches putCacheMap.
            AudioCacheService.putCacheMap(filename, read(this, filename));
            action = "com.lorrario.lagukenanganakustik.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.lorrario.lagukenanganakustik.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.lorrario.lagukenanganakustik.AudioCacheLoader.broadcast.ERROR";
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lorrario.lagukenanganakustik.extra.FILENAME", filename);
        // Echoed as given, or false when the request lacked it, so the receiver knows what to do
        // with the loaded map.
        result.putExtra("com.lorrario.lagukenanganakustik.extra.MERGE_AND_DELETE", intent.getBooleanExtra(
                "com.lorrario.lagukenanganakustik.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * AudioCacheUpdater also calls this; the bound comes from AudioCacheService rather than the
     * file, and the stream is closed even when parsing throws.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            return AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCacheSize());
        }
    }
}
