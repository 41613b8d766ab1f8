package com.lorrario.lagukenanganakustik;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the map that AudioCacheService holds under FILENAME into the app's private file of that
 * name, and answers SAVED or ERROR. It is started in the foreground and stays there while it works.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate so the service is in the foreground before any intent is handled.
        // AudioCacheUpdater uses the same notification id.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.FILENAME");
        // Null when no map is registered under this name; then nothing is written and ERROR is
        // sent.
        final AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR, so every path that does not reach SAVED reports failure.
        String action = "com.lorrario.lagukenanganakustik.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            try {
                save(this, filename, cache);
                action = "com.lorrario.lagukenanganakustik.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lorrario.lagukenanganakustik.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * MODE_PRIVATE replaces any existing file of that name. The stream is closed even when writing
     * throws.
     */
    static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            cache.writeTo(out);
        }
    }

    /** The notification of a service that works on the cache files, on AudioCacheService's channel. */
    static Notification foregroundNotification(Context context) {
        // No channel is created here. From Android O on, the channel must already exist for the
        // notification to show.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }
}
