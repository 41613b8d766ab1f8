/*
 * Runs as an Android service that keeps a map of audio items keyed by source URI, and hands the
 * actual downloading, saving, loading and recording of downloads in other maps to separate
 * services through intents. It reacts to their local broadcasts by updating item status and
 * sending its own AudioCache broadcasts. Named maps live in a static, process-wide registry, which
 * is how the saver and loader exchange them by filename; the map named by cacheFilename is the
 * current one. A load asked for during a save waits until the save ends. Each queued download
 * raises a foreground count, and when the count drops back to zero the map is saved if it changed.
 */
package com.lorrario.lagukenanganakustik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheStatusSource; the public final accessors near the end forward to whichever map
 * is current and fall back to empty values once onDestroy has set cache to null.
 */
public class AudioCacheService extends Service implements CacheStatusSource {

	@Override
	public IBinder onBind(Intent intent) {
		// A new ServiceBinder holding this service is returned on every bind, so bound clients
		// call the public methods of this instance directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name under which the current map is kept in the static registry; it is also put on every
	 * downloader intent so the downloader's broadcasts can be matched back to this map.
	 */
	private String cacheFilename = "";
	/**
	 * Shared by every instance in the process; it stays null until the first putCacheMap, which
	 * creates it as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Millisecond timestamps from System.currentTimeMillis; hasChanges compares the first two, and
	 * saveStartTime becomes lastSavedTime only when the matching SAVED broadcast arrives.
	 */
	private long lastSavedTime, lastUpdateTime, saveStartTime;
	/**
	 * savingFilename and loadingFilename name the save and load in flight and are "" when idle;
	 * receivers drop broadcasts for other names. pendingLoadFilename holds a load deferred until
	 * the running save ends.
	 */
	private String savingFilename, loadingFilename, pendingLoadFilename = "";
	/**
	 * Installed on every map this service creates or adopts, so a deletion reported by the map
	 * becomes a DELETED broadcast, or an ERROR broadcast with a formatted message when it failed.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDelete(final String fromUri, final String path,
							 final boolean ok) {
			if (ok) {
				broadcastDeleted(fromUri, path);
			} else {
				final String msg = getString(R.string.unable_to_delete_file,
						path);
				broadcastError(fromUri, msg);
			}
		}
	};
	/**
	 * Built at field initialisation, before onCreate, so the service always starts with a usable
	 * map; its status listener is attached only in onCreate.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
	/**
	 * Every status change on an attached map first stamps lastUpdateTime, which makes hasChanges
	 * true, then sends STATUS_CHANGE, then forwards to the optional listener when one is set.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(final String fromUri,
									final CacheItem.CacheStatus status) {
			lastUpdateTime = System.currentTimeMillis();
			broadcastStatusChanged(fromUri, status);
			if (listener != null) listener.onStatusChanged(fromUri, status);
		}
	};
	LocalBroadcastManager broadcastManager;
	private StatusListener listener;

	/**
	 * URIs whose download is under way and not yet finished; kept null rather than empty, since
	 * removePending drops the set once it is empty.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of startForegroundNotification calls not yet matched by finishForeground;
	 * finishForeground clamps it at zero.
	 */
	private int foregroundCount;

	/**
	 * Capacity argument used for every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Every call reposts under the same notification id, so concurrent downloads share one
	 * notification while the count records how many of them are running.
	 */
	private void startForegroundNotification(final Notification notification) {
		++foregroundCount;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Passes a finished download that belongs to a map other than the current one to
	 * AudioCacheUpdater. A null or empty filename, URI or path aborts the request silently.
	 */
	private void startUpdater(final String filename, final String fromUri,
							  final String toPath, final Intent intent) {

		// Start updater
		if (filename == null || filename.isEmpty() || fromUri == null ||
				fromUri.isEmpty() || toPath == null || toPath.isEmpty())
			return;
		final Intent updaterIntent = new Intent(
				"com.lorrario.lagukenanganakustik.AudioCacheUpdater.action.SET_DOWNLOADED", null,
				getApplicationContext(), AudioCacheUpdater.class);
		// The downloader broadcast's extras are copied first, so the autoplay flag and intent
		// travel with the request, and the three puts below then override any keys of the same
		// name.
		if (intent != null) {
			final Bundle bundle = intent.getExtras();
			updaterIntent.putExtras(bundle);
		}
		updaterIntent.putExtra("com.lorrario.lagukenanganakustik.extra.AUDIO_CACHE_FILENAME",
				filename);
		updaterIntent.putExtra("com.lorrario.lagukenanganakustik.extra.KEY", fromUri);
		updaterIntent.putExtra("com.lorrario.lagukenanganakustik.extra.PATH", toPath);
		// Started as a foreground service, so on API 26 and later the updater must call
		// startForeground soon after it starts.
		ContextCompat.startForegroundService(this, updaterIntent);
	}

	/**
	 * An empty or null name is ignored, and a null map removes the entry: putCacheMap("a", null)
	 * drops "a" from the registry.
	 */
	public static void putCacheMap(final String filename, final AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) return;
		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		if (cacheMaps != null) {
			if (cache != null)
				cacheMaps.put(filename, cache);
			else
				cacheMaps.remove(filename);
		}
	}

	/**
	 * The static field is copied to a local so the null check and the lookup both use the same
	 * map.
	 */
	public static AudioCacheMap getCacheMap(final String filename) {
		if (filename == null || filename.length() <= 0) return null;
		final Map<String, AudioCacheMap> maps = cacheMaps;
		return maps == null ? null : maps.get(filename);
	}

	/**
	 * Sets the private preference "notfound_" + filename to true. requestMergeAndDelete reads the
	 * same key and skips files already reported missing; apply writes the change in the
	 * background.
	 */
	private static void markNotFound(final Context context, final String filename) {
		if (filename == null || filename.length() <= 0) return;
		final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				final String key = "notfound_" + filename;
				editor.putBoolean(key, true);
				editor.apply();
			}
		}
	}

	/**
	 * The map is put in the registry under filename before AudioCacheSaver starts, because the
	 * saver receives only the filename and must find the map there. A different filename replaces
	 * savingFilename even while another save is running.
	 */
	private void startSaver(final String filename, final AudioCacheMap saveCache) {
		if (filename == null || filename.length() <= 0 ||
				saveCache == null) return;
		// A second save of the file already being saved is dropped, leaving saveStartTime at the
		// first request's time.
		if (filename.equals(savingFilename)) return;
		final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
		putCacheMap(filename, saveCache);
		// Stamped before the saver starts, so any status change after this moment stays unsaved
		// even when this save succeeds.
		saveStartTime = System.currentTimeMillis();
		saverIntent.putExtra("com.lorrario.lagukenanganakustik.extra.FILENAME", filename);
		savingFilename = filename;
		ContextCompat.startForegroundService(this, saverIntent);
	}

	/**
	 * When no map is registered under filename, a new empty map becomes current at once and a load
	 * is requested to fill it, which is deferred if a save is running. Otherwise the registered
	 * map is adopted with its callbacks pointed at this service and, with shouldMerge, receives
	 * the entries of the map it replaces. In both branches cacheFilename changes last.
	 */
	private void switchCache(final String filename, final boolean shouldMerge) {

		// Switch cache
		AudioCacheMap oldCache = cache;
		AudioCacheMap newCache = getCacheMap(filename);
		if (newCache == null) {
			newCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
			newCache.statusListener = statusListener;
			putCacheMap(filename, newCache);
			cache = newCache;
			loadCache(filename);
		} else {
			newCache.deleteCallback = deleteCallback;
			newCache.statusListener = statusListener;
			if (shouldMerge && oldCache != null && newCache != oldCache)
				newCache.mergeFrom(oldCache);
			cache = newCache;
		}
		cacheFilename = filename;
	}

	/**
	 * Saves the current map under the current name only when a status change has been stamped
	 * since the last confirmed save.
	 */
	private void saveIfChanged() {
		if (hasChanges()) {
			startSaver(cacheFilename, cache);
		}
	}

	/**
	 * Resets the set to null once empty, so isPending and addPending treat "no set" and "empty
	 * set" the same way.
	 */
	private void removePending(final String key) {
		if (pendingDownloads == null) return;
		pendingDownloads.remove(key);
		if (pendingDownloads.isEmpty()) pendingDownloads = null;
	}

	/**
	 * Example: two queued downloads raise the count to 2; the first to finish lowers it to 1 and
	 * the notification stays; the second lowers it to 0, which starts a save if anything changed
	 * and removes the notification.
	 */
	private void finishForeground() {
		--foregroundCount;
		if (foregroundCount <= 0) {
			foregroundCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Takes the text after the last '/', or after the last '\\' only when there is no '/'.
	 * "/m/song.mp3" gives "song.mp3", "a\\b.ogg" gives "b.ogg", "song" stays "song", null gives
	 * "", and "a/b\\c" gives "b\\c".
	 */
	private static String baseName(final String path) {
		if (path == null) return "";
		final int slashIndex = path.lastIndexOf('/');
		final int index;
		if (slashIndex >= 0) {
			index = slashIndex;
		} else {
			index = path.lastIndexOf('\\');
		}
		final String baseName;
		if (index >= 0) {
			baseName = path.substring(index + 1);
		} else {
			baseName = path;
		}
		return baseName;
	}

	/**
	 * Sets up notifications, makes sure a usable map has the status listener attached, and
	 * registers four local receivers, each behind a null check so none is registered twice on this
	 * instance.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(
				NOTIFICATION_SERVICE);
		// On API 26 and later a notification needs a channel; this "audio_cache" channel, quiet
		// and hidden on the lock screen, is the same id the notification builder uses.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			// Create notification channel
			final String channelName = getString(
					R.string.audio_manager_notification_channel);
			final NotificationChannel channel = new NotificationChannel(
					"audio_cache", channelName,
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a missing map or the shared EMPTY_CACHE instance, compared by identity, so that
		// status changes are never recorded into the shared empty map.
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
		// The map from field initialisation has no listener until here, so status changes made
		// before onCreate neither broadcast nor stamp lastUpdateTime.
		cache.statusListener = statusListener;

		// Register downloader receiver
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.lorrario.lagukenanganakustik.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.lorrario.lagukenanganakustik.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.lorrario.lagukenanganakustik.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.lorrario.lagukenanganakustik.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.lorrario.lagukenanganakustik.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		// Register saver receiver
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.lorrario.lagukenanganakustik.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.lorrario.lagukenanganakustik.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.lorrario.lagukenanganakustik.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Marks no save in flight, so startSaver and loadCache see an idle state.
				savingFilename = "";
			}
		}

		// Register loader receiver
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.lorrario.lagukenanganakustik.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.lorrario.lagukenanganakustik.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.lorrario.lagukenanganakustik.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.lorrario.lagukenanganakustik.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		// Register updater receiver
		if (updaterReceiver == null) {
			final IntentFilter updaterFilter = new IntentFilter(
					"com.lorrario.lagukenanganakustik.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.lorrario.lagukenanganakustik.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.lorrario.lagukenanganakustik.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	/**
	 * Receivers are unregistered first, so replies from the saver started by saveIfChanged below
	 * never reach this instance. The map's callbacks are then cleared, because the map may stay in
	 * the static registry after this service is gone.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFilename here lets the final saveIfChanged start a save even when one
			// for the same file was still running.
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * START and SET_ITEM have no effect. SAVE_CACHE and LOAD_CACHE fall back to the current
	 * filename when none is given, and DOWNLOAD and DELETE call the public methods and discard
	 * their results. START_NOT_STICKY means the system does not recreate the service after killing
	 * it unless start intents are still waiting.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
							  final int startId) {
		final String action = intent.getAction();
		if (action.equals("com.lorrario.lagukenanganakustik.AudioCache.action.START")) {

		} else if (action.equals("com.lorrario.lagukenanganakustik.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.FILENAME");
			if ((filename == null || filename.length() <= 0) &&
					cacheFilename != null && cacheFilename.length() > 0)
				filename = cacheFilename;
			final boolean onlyIfChanged = intent.getBooleanExtra(
					"com.lorrario.lagukenanganakustik.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, lastUpdateTime 1000 and lastSavedTime 1500, hasChanges is
			// false and no save starts; without the flag the save always starts.
			if (!onlyIfChanged || hasChanges()) saveCache(filename);
		} else if (action.equals("com.lorrario.lagukenanganakustik.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.FILENAME");
			if ((filename == null || filename.length() <= 0) &&
					cacheFilename != null && cacheFilename.length() > 0)
				filename = cacheFilename;
			loadCache(filename);
		} else if (action.equals("com.lorrario.lagukenanganakustik.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.lorrario.lagukenanganakustik.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra(
					"com.lorrario.lagukenanganakustik.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra(
					"com.lorrario.lagukenanganakustik.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra(
					"com.lorrario.lagukenanganakustik.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.lorrario.lagukenanganakustik.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.FROM_URI");
			delete(fromUri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again after all of them
	 * have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Created once and reused, so content text and progress set by one caller remain on the
	 * builder until the next caller sets them again; it posts on the "audio_cache" channel made in
	 * onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(),
							"audio_cache").
							setContentTitle(getString(
									R.string.status_downloading)).
							setCategory(NotificationCompat.CATEGORY_SERVICE).
							setSmallIcon(
									android.R.drawable.stat_sys_download).
							setTicker("").
							setOnlyAlertOnce(true).setOngoing(true).
							setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Changes are tracked by time: every status change stamps lastUpdateTime, and a confirmed
	 * SAVED sets lastSavedTime to the time that save started. So a change made while a save is
	 * running still counts as unsaved once that save completes.
	 */
	private boolean hasChanges() {
		// Example: a save starts at 100, a status changes at 150, and SAVED arrives at 200;
		// lastSavedTime becomes 100, and since 150 > 100 the map still counts as changed.
		return lastUpdateTime > lastSavedTime;
	}

	/**
	 * status.name() is sent, so receivers get the enum constant's name as a string; status must
	 * not be null.
	 */
	private void broadcastStatusChanged(final String fromUri,
										final CacheItem.CacheStatus status) {
		final Intent intent = new Intent();
		intent.setAction("com.lorrario.lagukenanganakustik.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorrario.lagukenanganakustik.extra.STATUS", status.name());
		intent.putExtra("com.lorrario.lagukenanganakustik.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.lorrario.lagukenanganakustik.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorrario.lagukenanganakustik.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String fromUri, final String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.lorrario.lagukenanganakustik.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorrario.lagukenanganakustik.extra.FROM_URI", fromUri);
		intent.putExtra("com.lorrario.lagukenanganakustik.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String fromUri, final String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.lorrario.lagukenanganakustik.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorrario.lagukenanganakustik.extra.FROM_URI", fromUri);
		intent.putExtra("com.lorrario.lagukenanganakustik.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError(final String fromUri, final String errMsg) {
		final Intent intent = new Intent();
		intent.setAction("com.lorrario.lagukenanganakustik.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorrario.lagukenanganakustik.extra.ERROR_MESSAGE", errMsg);
		intent.putExtra("com.lorrario.lagukenanganakustik.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE extra; it reports saver and loader
	 * failures and downloader errors that carry no message, so listeners must accept a missing
	 * message.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.lorrario.lagukenanganakustik.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorrario.lagukenanganakustik.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.lorrario.lagukenanganakustik.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorrario.lagukenanganakustik.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(final String fromUri,
									   final String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.lorrario.lagukenanganakustik.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorrario.lagukenanganakustik.extra.FROM_URI", fromUri);
		intent.putExtra("com.lorrario.lagukenanganakustik.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A downloader broadcast is handled when it names the current map (forCurrent) or when the
	 * current map already holds its URI. The local cacheFilename hides the field, which is reached
	 * through AudioCacheService.this.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String fromUri, toPath;
			final String action = intent.getAction();
			String cacheFilename = intent.getStringExtra(
					"com.lorrario.lagukenanganakustik.extra.AUDIO_CACHE_FILENAME");
			// False when the extra is missing as well as when it names another map.
			final boolean forCurrent = (cacheFilename != null &&
					cacheFilename.equals(
							AudioCacheService.this.cacheFilename));

			// Downloading
			if ("com.lorrario.lagukenanganakustik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				fromUri = intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 ||
						!(forCurrent || AudioCacheService.this.cache.contains(
								fromUri))) return;
				toPath = intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.TO_PATH");
				AudioCacheService.this.cache.setStatus(fromUri,
						CacheItem.CacheStatus.DOWNLOADING);
				// Downloads seen here join the pending set without raising foregroundCount; the
				// clamp in finishForeground keeps the count at zero when such a download ends.
				addPending(fromUri);
				broadcastDownloading(fromUri, toPath);
			}

			// Downloaded
			if ("com.lorrario.lagukenanganakustik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				fromUri = intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrent || AudioCacheService.this.cache.contains(
							fromUri)) {
						toPath = intent.getStringExtra(
								"com.lorrario.lagukenanganakustik.extra.TO_PATH");
						AudioCacheService.this.cache.setPinned(fromUri, true);
						AudioCacheService.this.cache.setStatus(fromUri,
								CacheItem.CacheStatus.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra(
								"com.lorrario.lagukenanganakustik.extra.AUTOPLAY", false);
						// The autoplay PendingIntent is fired as soon as the file is in place; a
						// CanceledException, thrown when its creator cancelled it, is swallowed.
						if (autoplay) {
							final PendingIntent autoplayIntent =
									intent.getParcelableExtra(
											"com.lorrario.lagukenanganakustik.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (final PendingIntent.CanceledException e) {
									// Ignore
								}
							}
						}
						// Read before removePending, which would otherwise make isPending false
						// and leave the foreground count never lowered for this download.
						boolean finishForeground =
								forCurrent || isPending(fromUri);
						removePending(fromUri);
						broadcastDownloaded(fromUri, toPath);
						if (finishForeground) finishForeground();
					}
					// Runs even when the block above also ran, that is, when the current map holds
					// the URI but the broadcast names another map, so that map gets the download
					// recorded too.
					if (!forCurrent) {
						toPath = intent.getStringExtra(
								"com.lorrario.lagukenanganakustik.extra.TO_PATH");
						startUpdater(cacheFilename, fromUri, toPath, intent);
					}
				}
			}

			// Downloading progress
			if ("com.lorrario.lagukenanganakustik.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Progress changes no status and sends no broadcast; it only refreshes the shared
				// notification with the file's base name and a determinate bar, with both byte
				// counts defaulting to 0 when missing.
				fromUri = intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 ||
						!(forCurrent || AudioCacheService.this.cache.contains(
								fromUri))) return;
				final long bytes = intent.getLongExtra(
						"com.lorrario.lagukenanganakustik.extra.PROGRESS_BYTES", 0);
				final long totalBytes = intent.getLongExtra(
						"com.lorrario.lagukenanganakustik.extra.TOTAL_BYTES", 0);
				toPath = intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.TO_PATH");
				final String fileText;
				if (toPath != null) fileText = baseName(toPath);
				else fileText = "";
				final Notification notification =
						getNotificationBuilder().setContentText(fileText).
								setProgress((int) totalBytes, (int) bytes,
										false).build();
				notificationManager.notify(R.id.audio_download_notification,
						notification);
			}

			// Cancelled
			if ("com.lorrario.lagukenanganakustik.FileDownloader.broadcast.CANCELLED".equals(action)) {
				fromUri = intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 ||
						!(forCurrent || AudioCacheService.this.cache.contains(
								fromUri))) return;
				AudioCacheService.this.cache.setStatus(fromUri,
						CacheItem.CacheStatus.CANCELLED);
				// Only downloads that belong to the current map or were pending lower the
				// foreground count; others just get the CANCELLED status.
				if (forCurrent || isPending(fromUri)) {
					removePending(fromUri);
					finishForeground();
				}
			}

			// Error
			if ("com.lorrario.lagukenanganakustik.FileDownloader.broadcast.ERROR".equals(action)) {
				// Marks the item ERROR and sends the downloader's message when it has one,
				// otherwise the generic ERROR broadcast.
				fromUri = intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 ||
						!(forCurrent || AudioCacheService.this.cache.contains(
								fromUri))) return;
				AudioCacheService.this.cache.setStatus(fromUri,
						CacheItem.CacheStatus.ERROR);
				final String errMsg =
						intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.ERROR_MESSAGE");
				if (errMsg != null && errMsg.length() > 0) {
					broadcastError(fromUri, errMsg);
				} else broadcastError();
				if (forCurrent || isPending(fromUri)) {
					removePending(fromUri);
					finishForeground();
				}
			}
		}
	}

	/**
	 * Reacts only to broadcasts naming savingFilename. SAVED makes the save's start time the last
	 * saved time; every outcome (SAVED, CANCELLED or ERROR) clears savingFilename and starts the
	 * deferred load, so a waiting load runs after a failed save as well.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String filename;
			final String action = intent.getAction();
			if ("com.lorrario.lagukenanganakustik.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				filename = intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename))
					return;
				// saveStartTime rather than the current time, so changes stamped while the saver
				// was running stay unsaved.
				lastSavedTime = saveStartTime;
				broadcastSaved(filename);
				// Must be cleared before loadCache below, or loadCache would see a save in flight
				// and defer the same load again.
				savingFilename = "";
				if (pendingLoadFilename != null &&
						pendingLoadFilename.length() > 0) {
					loadCache(pendingLoadFilename);
					pendingLoadFilename = "";
				}
			}
			if ("com.lorrario.lagukenanganakustik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename))
					return;
				broadcastCancelled(filename);
				savingFilename = "";
				if (pendingLoadFilename != null &&
						pendingLoadFilename.length() > 0) {
					loadCache(pendingLoadFilename);
					pendingLoadFilename = "";
				}
			}
			if ("com.lorrario.lagukenanganakustik.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename))
					return;
				broadcastError();
				savingFilename = "";
				if (pendingLoadFilename != null &&
						pendingLoadFilename.length() > 0) {
					loadCache(pendingLoadFilename);
					pendingLoadFilename = "";
				}
			}
		}
	}

	/**
	 * A MERGE_AND_DELETE load comes from requestMergeAndDelete: LOADED merges through mergeCache,
	 * FILE_NOT_FOUND records the name in preferences, and ERROR is ignored. A normal LOADED is
	 * accepted only for the current name; normal CANCELLED, FILE_NOT_FOUND and ERROR only for
	 * loadingFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String filename;
			final String action = intent.getAction();
			if ("com.lorrario.lagukenanganakustik.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				filename = intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.FILENAME");
				if (filename == null || filename.length() <= 0) return;
				final boolean mergeAndDelete = intent.getBooleanExtra(
						"com.lorrario.lagukenanganakustik.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// A successful merge stamps lastUpdateTime so the combined map, now registered
					// under the current name, is saved later.
					if (mergeCache(filename)) {
						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
					return;
				}
				if (!filename.equals(cacheFilename)) return;
				// The name equals cacheFilename, so switchCache adopts whatever map is registered
				// under it and merges in the map that was current during loading, which keeps
				// items added meanwhile; the two being the same object means no merge.
				switchCache(filename, true);
				if (filename.equals(pendingLoadFilename))
					pendingLoadFilename = "";
				// Stamps a change so the freshly loaded and merged map counts as unsaved.
				lastUpdateTime = System.currentTimeMillis();
				broadcastLoaded(filename);
				loadingFilename = "";
			}
			if ("com.lorrario.lagukenanganakustik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.FILENAME");
				if (filename == null || !filename.equals(loadingFilename)) return;
				broadcastCancelled(filename);
				loadingFilename = "";
			}
			if ("com.lorrario.lagukenanganakustik.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				filename = intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra(
						"com.lorrario.lagukenanganakustik.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// The missing file is remembered so requestMergeAndDelete does not ask the
					// loader for it again.
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename == null || !filename.equals(loadingFilename))
					return;
				broadcastError();
				loadingFilename = "";
			}
			if ("com.lorrario.lagukenanganakustik.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra(
						"com.lorrario.lagukenanganakustik.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) return;
				if (filename == null || !filename.equals(loadingFilename))
					return;
				broadcastError();
				loadingFilename = "";
			}
		}
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.lorrario.lagukenanganakustik.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorrario.lagukenanganakustik.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(final String fromUri,
									final String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.lorrario.lagukenanganakustik.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorrario.lagukenanganakustik.extra.FROM_URI", fromUri);
		intent.putExtra("com.lorrario.lagukenanganakustik.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns false for a null key or when no download is pending.
	 */
	final boolean isPending(final String key) {
		return pendingDownloads != null && key != null &&
				pendingDownloads.contains(key);
	}

	/**
	 * SAVED with a non-empty key always fires autoplay and sends DOWNLOADED. Only a pending key is
	 * also removed and lowers the foreground count. CANCELLED and ERROR touch only pending keys
	 * and send nothing.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String fromUri;
			final String action = intent.getAction();
			if ("com.lorrario.lagukenanganakustik.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				fromUri =
						intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {

					// Autoplay
					final String toPath = intent.getStringExtra(
							"com.lorrario.lagukenanganakustik.extra.PATH");
					final boolean autoplay = intent.getBooleanExtra(
							"com.lorrario.lagukenanganakustik.extra.AUTOPLAY", false);
					if (autoplay) {
						final PendingIntent autoplayIntent =
								intent.getParcelableExtra(
										"com.lorrario.lagukenanganakustik.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (
									final PendingIntent.CanceledException e) {
								// Ignore
							}
						}
					}

					// Check if pending
					if (!isPending(fromUri)) {
						// When the current map also held the URI, the downloader receiver has
						// already removed it from the pending set, so this only rebroadcasts and
						// the foreground count is not lowered twice.
						broadcastDownloaded(fromUri, toPath);
						return;
					}

					// Update status
					removePending(fromUri);
					broadcastDownloaded(fromUri, toPath);
					finishForeground();
				}
				return;
			}
			if ("com.lorrario.lagukenanganakustik.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				fromUri =
						intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0 ||
						!isPending(fromUri)) return;
				removePending(fromUri);
				finishForeground();
				return;
			}
			if ("com.lorrario.lagukenanganakustik.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				fromUri =
						intent.getStringExtra("com.lorrario.lagukenanganakustik.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0 ||
						!isPending(fromUri)) return;
				removePending(fromUri);
				finishForeground();
				return;
			}
		}
	}

	/**
	 * Always saves the current map, so a SAVE_CACHE naming another file also registers the current
	 * map under that name in startSaver.
	 */
	private void saveCache(final String filename) {
		startSaver(filename, cache);
	}

	/**
	 * Adding a key already in the set changes nothing, so repeated DOWNLOADING broadcasts keep one
	 * entry.
	 */
	private void addPending(final String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Works only for a name that differs from the current one and has a map in the registry. That
	 * map absorbs the current map's entries, becomes current and is registered under the current
	 * name; the merged file's private copy is deleted in the background, the name is marked not
	 * found, and its registry entry is removed. Example: current "b" with map B, merging "a" with
	 * map A gives cache A, "b" mapped to A, "a" removed, and cacheFilename still "b".
	 */
	private boolean mergeCache(final String filename) {
		if (filename == null || filename.length() <= 0 ||
				filename.equals(cacheFilename)) return false;
		AudioCacheMap saveCache = getCacheMap(filename);
		if (saveCache == null) return false;
		if (saveCache != null) {
			saveCache.deleteCallback = deleteCallback;
			saveCache.statusListener = statusListener;
			if (saveCache != cache && cache != null)
				saveCache.mergeFrom(cache);
			cache = saveCache;
			putCacheMap(cacheFilename, cache);
		}
		// getFileStreamPath resolves the name inside the app's private files directory; the delete
		// result is ignored.
		File file = getFileStreamPath(filename);
		final String path = file.getAbsolutePath();
		if (file.exists()) {
			new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
				@Override
				public void onResult(boolean ok) {}
			}).execute(new String[]{ path });
		}
		markNotFound(this, filename);
		putCacheMap(filename, null);
		return true;
	}

	public final void setStatus(final String fromUri,
								final CacheItem.CacheStatus status) {
		if (cache != null) cache.setStatus(fromUri, status);
	}

	public final CacheItem getItem(final String fromUri) {
		if (cache != null) return cache.getItem(fromUri);
		return CacheItem.empty();
	}

	public final String getDirectory() {
		if (cache != null) return cache.getDirectory();
		return "";
	}

	public final void setSize(final String fromUri, final int size) {
		if (cache != null) cache.setSize(fromUri, size);
	}

	public final void setSizeAndStatus(final String fromUri, final int size,
									   final CacheItem.CacheStatus status) {
		if (cache != null) cache.setSizeAndStatus(fromUri, size, status);
	}

	/**
	 * filename must not be null. With no map it switches without merging; the same name does
	 * nothing; when no name was set yet it switches with merging, so items added before naming
	 * carry over. Otherwise the old map is registered and saved before switching. Example: current
	 * "a", set "b" unregistered: saving "a" starts, "b" gets an empty map, and its load waits
	 * until the "a" save ends.
	 */
	public final void setCacheFilename(final String filename) {
		if (filename.length() <= 0) return;
		if (cache == null) {
			switchCache(filename, false);
			return;
		}
		if (filename.equals(cacheFilename)) return;
		if (cacheFilename == null || cacheFilename.length() <= 0) {
			switchCache(filename, true);
			return;
		}
		// Put explicitly because startSaver returns early when that file is already being saved,
		// and the registry must still point at the outgoing map.
		putCacheMap(cacheFilename, cache);
		saveCache(cacheFilename);
		switchCache(filename, false);
	}

	/**
	 * Same as a download without overwrite or autoplay.
	 */
	public final boolean download(final String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true when the download was queued, is already pending, or the file is already in
	 * place; returns false with no state change when there is no map, the URI is empty, or the
	 * device is offline.
	 */
	public final boolean download(final String fromUri, final boolean overwrite,
							final boolean autoplay,
							final PendingIntent autoplayIntent) {
		if (isPending(fromUri)) return true;
		if (cache == null)  return false;
		if (fromUri == null || fromUri.length() <= 0) return false;
		// A downloaded entry whose file has vanished falls through and is downloaded again; with
		// overwrite the check is skipped entirely.
		if (!overwrite && cache.isDownloaded(fromUri)) {
			final String toPath = cache.getPath(fromUri);
			if (new File(toPath).exists()) {
				cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
				broadcastAlreadyInCache(fromUri, toPath);
				return true;
			}
		}
		if (!ConnectivityUtils.isOnline()) return false;
		// QUEUED is set only after the online check, so an offline request leaves the item's
		// status untouched.
		cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
		new File(cache.getDirectory()).mkdirs();
		final String toPath = cache.getDownloadPath(fromUri);
		cache.setPath(fromUri, toPath);
		final Intent downloaderIntent = new Intent(this,
				FileDownloader.class);
		downloaderIntent.putExtra("com.lorrario.lagukenanganakustik.extra.FROM_URI", fromUri);
		downloaderIntent.putExtra("com.lorrario.lagukenanganakustik.extra.TO_PATH",
				cache.getPath(fromUri));
		downloaderIntent.putExtra("com.lorrario.lagukenanganakustik.extra.ACCEPT_HEADER",
				"audio/*");
		downloaderIntent.putExtra("com.lorrario.lagukenanganakustik.extra.AUTOPLAY",
				autoplay);
		downloaderIntent.putExtra("com.lorrario.lagukenanganakustik.extra.AUDIO_CACHE_FILENAME",
				cacheFilename);
		downloaderIntent.putExtra("com.lorrario.lagukenanganakustik.extra.TIMESTAMP",
				System.currentTimeMillis());
		if (autoplayIntent != null) {
			downloaderIntent.putExtra("com.lorrario.lagukenanganakustik.extra.AUTOPLAY_INTENT",
					autoplayIntent);
		}
		downloaderIntent.putExtra("com.lorrario.lagukenanganakustik.extra.OVERWRITE",
				overwrite);
		final ArrayList<String> unacceptableMimeTypes =
				new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		downloaderIntent.putStringArrayListExtra(
				"com.lorrario.lagukenanganakustik.extra.UNACCEPTABLE_MIME_TYPES",
				unacceptableMimeTypes);
		// The foreground notification starts only once a download is really queued.
		startForegroundNotification(getNotificationBuilder().setContentText(
				"").build());
		// addPending runs after the start request, so a repeat call with the same URI returns true
		// at the first check instead of queueing it twice.
		startService(downloaderIntent);
		addPending(fromUri);
		return true;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The status changes later, when the
	 * downloader's CANCELLED broadcast reaches the downloader receiver.
	 */
	public final void cancelDownload(final String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0)
			return;
		final CacheItem.CacheStatus status = cache.getStatus(fromUri);
		if (status != CacheItem.CacheStatus.QUEUED &&
				status != CacheItem.CacheStatus.DOWNLOADING) return;
		final Intent intent = new Intent(
				"com.lorrario.lagukenanganakustik.FileDownloader.action.CANCEL", null,
				getApplicationContext(), FileDownloader.class);
		intent.putExtra("com.lorrario.lagukenanganakustik.extra.FROM_URI", fromUri);
		intent.putExtra("com.lorrario.lagukenanganakustik.extra.TIMESTAMP",
				System.currentTimeMillis());
		intent.putExtra("com.lorrario.lagukenanganakustik.extra.AUDIO_CACHE_FILENAME",
				cacheFilename);
		startService(intent);
	}

	/**
	 * Returns false when there is no map, the URI is empty, the device is offline or the item is
	 * not downloaded. True means the request was accepted, not that the file is gone; an empty
	 * stored path returns true without changing anything.
	 */
	public final boolean delete(final String fromUri) {
		if (cache == null) return false;
		if (fromUri == null || fromUri.length() <= 0) return false;
		if (!ConnectivityUtils.isOnline()) return false;
		if (!cache.isDownloaded(fromUri)) return false;

		// Delete
		final String toPath = cache.getPath(fromUri);
		if (toPath == null || toPath.length() <= 0) return true;
		if (new File(toPath).exists()) {
			// The callback uses the null-checked public setters, so a result arriving after
			// onDestroy finds no map to update, though the broadcast is still sent.
			new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
				@Override
				public void onResult(final boolean ok) {
					if (ok) {
						setPinned(fromUri, false);
						setStatus(fromUri, CacheItem.CacheStatus.READY);
						broadcastDeleted(fromUri, toPath);
					} else {
						final String msg = getString(
								R.string.unable_to_delete_file, toPath);
						broadcastError(fromUri, msg);
					}
				}
			}).execute(new String[] { toPath });
		} else {
			// A file already missing is unpinned and set READY at once, and no DELETED broadcast
			// is sent.
			cache.setPinned(fromUri, false);
			cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
		}
		return true;
	}

	/**
	 * Ignores empty names and a repeat of the load already in flight. Only the latest deferred
	 * name is kept: asking for "a" and then "b" during one save loads only "b".
	 */
	final void loadCache(String filename) {
		if (filename == null || filename.length() <= 0) return;
		if (filename.equals(loadingFilename)) return;
		// A load asked for while a save is running waits until the saver's receiver sees it end.
		if (savingFilename != null && savingFilename.length() > 0) {
			// Remembered here, then started by the saver receiver after SAVED, CANCELLED or ERROR.
			pendingLoadFilename = filename;
			return;
		}
		final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.lorrario.lagukenanganakustik.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(loaderIntent);
		if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
	}

	public final void setPinned(final String fromUri, final boolean pinned) {
		if (cache != null) cache.setPinned(fromUri, pinned);
	}

	/**
	 * filename must not be null. Names already marked not found, and the current name, are
	 * skipped; the rest go to the loader flagged MERGE_AND_DELETE, and the loader receiver
	 * completes the merge.
	 */
	public final void requestMergeAndDelete(final String filename) {
		if (filename.length() <= 0) return;
		boolean notFound = false;
		if (filename.length() > 0) {
			final SharedPreferences prefs = getSharedPreferences("AudioCacheService",
					Context.MODE_PRIVATE);
			if (prefs != null) {
				final String key = "notfound_" + filename;
				notFound = prefs.getBoolean(key, false);
			}
		}
		if (!notFound && !filename.equals(cacheFilename)) {
			final Intent loaderIntent = new Intent(this,
					AudioCacheLoader.class);
			loaderIntent.putExtra("com.lorrario.lagukenanganakustik.extra.FILENAME", filename);
			loaderIntent.putExtra("com.lorrario.lagukenanganakustik.extra.MERGE_AND_DELETE", true);
			startService(loaderIntent);
		}
	}

	/**
	 * These lookups forward to the current map, and return false or "" when onDestroy has cleared
	 * it.
	 */
	public final boolean contains(final String fromUri) {
		if (cache != null) return cache.contains(fromUri);
		return false;
	}

	public final boolean isDownloaded(final String fromUri) {
		if (cache != null) return cache.isDownloaded(fromUri);
		return false;
	}

	public final String getPath(final String fromUri) {
		if (cache != null) return cache.getPath(fromUri);
		return "";
	}

	public final String getFileName(String fromUri) {
		if (cache != null) return cache.getFileName(fromUri);
		return "";
	}
}
