/*
 * Handles requests one at a time on IntentService's worker thread. It prefers the map
 * AudioCacheService already holds, then the file on disk, then a new empty map. Whichever it gets,
 * it pins the downloaded URI and writes the whole map back to the file.
 */
package com.lorrario.lagukenanganakustik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * For SET_DOWNLOADED, records KEY as downloaded at PATH in the map of AUDIO_CACHE_FILENAME and saves
 * that file, then answers SAVED or ERROR with the request's extras. It is started in the foreground
 * and stays there while it works.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each service instance goes foreground once, sharing AudioCacheSaver's notification and
        // id.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no broadcast.
        if (!"com.lorrario.lagukenanganakustik.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        final String filename = intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.KEY");
        String action = "com.lorrario.lagukenanganakustik.AudioCacheUpdater.broadcast.ERROR";
        try {
            // A map read from disk or made here is not registered with AudioCacheService; it is
            // only saved.
            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // setPath creates the item if needed, which may evict other unpinned items; pinning
            // comes next so later additions cannot evict this one.
            cache.setPath(key, intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.PATH"));
            cache.setPinned(key, true);
            // This notifies a status listener only when the registered map has one; maps read or
            // made here have none.
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Any IOException from reading or saving skips SAVED, so ERROR is sent.
            AudioCacheSaver.save(this, filename, cache);
            action = "com.lorrario.lagukenanganakustik.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all the request's extras, so the receiver gets KEY, PATH and the file name back.
        result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
