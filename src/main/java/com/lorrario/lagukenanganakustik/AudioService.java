/*
 * Each start command builds a new MediaPlayer for the intent's URI and prepares it asynchronously.
 * onPrepared starts playback, and onCompletion stops the service, whose onDestroy releases the
 * player. The two static hooks share one playlist slot, which supplies the notification's
 * subtitle.
 */
package com.lorrario.lagukenanganakustik;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the URI it is started with through MediaPlayer, in the foreground, and stops once the
 * track ends. Its notification names the track and the playlist that the PlaylistManager services
 * last loaded or expanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {

    public static final String EXTRA_TITLE = "com.lorrario.lagukenanganakustik.extra.TITLE";

    /** The playlist that the service plays from. */
    private static volatile Playlist playlist;

    /**
     * Only one player exists; each start releases the one before it.
     */
    MediaPlayer player;

    /**
     * This hook and the next share one slot, so whichever ran last names the playlist.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist from API 26 on; creating one again with the same id is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_player",
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Releasing first stops the current track before the new one loads.
        if (player != null) player.release();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(intent.getData().toString());
        } catch (IOException e) {
            e.printStackTrace();
            // A rejected URI ends the service before it ever goes foreground.
            stopSelf();
            return START_NOT_STICKY;
        }
        // This returns at once; playback begins in onPrepared.
        player.prepareAsync();
        // The volatile slot is read once, so the notification uses one consistent value.
        final Playlist current = playlist;
        // Every start reuses the same notification id, so the notification updates to the newest
        // track.
        startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, "audio_player")
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(current != null ? current.title : "")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build());
        // A killed service is not restarted unless start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Stopping leads to onDestroy, which releases the player.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (player != null) player.release();
        player = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only: binding is refused.
        return null;
    }
}
