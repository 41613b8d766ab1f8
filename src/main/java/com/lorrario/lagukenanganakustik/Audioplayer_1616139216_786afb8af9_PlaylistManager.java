/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action in onHandleIntent. The working playlist lives in a
 * static field shared across service instances; each successful load or expansion replaces it, and
 * a save writes it out. Every status change is also written to private shared preferences, so
 * other components can poll it through readStatus and the is... helpers, while results go out as
 * local broadcasts. A cancel intent is handled in onStartCommand on the main thread, so it can
 * flag and interrupt work that is already running instead of waiting behind it in the queue.
 */
package com.lorrario.lagukenanganakustik;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Loads, expands and saves <code>Playlist</code> objects
 * into and from storage files. */

public class Audioplayer_1616139216_786afb8af9_PlaylistManager extends
	IntentService
{
	public Audioplayer_1616139216_786afb8af9_PlaylistManager()
	{
		super(Audioplayer_1616139216_786afb8af9_PlaylistManager.class.getSimpleName());
	}
	/**
	 * Builds an explicit load request with a max age of 0, which loadPlaylist treats as no age
	 * limit. Without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, 
			Audioplayer_1616139216_786afb8af9_PlaylistManager.class);
		intent.putExtra(Audioplayer_1616139216_786afb8af9_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Audioplayer_1616139216_786afb8af9_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Returns the shared static playlist, which is null until a load, an expansion or
	 * setLoadedPlaylist sets it.
	 */
	static Playlist getLoadedPlaylist()
	{
		return Audioplayer_1616139216_786afb8af9_PlaylistManager.loadedPlaylist;
	}
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * These helpers read the persisted status rather than an instance field, so they work from any
	 * component even when no service instance exists. The value is whatever the last setStatus
	 * wrote, possibly from a finished request.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Falls back to UNKNOWN when the key was never written. The preferences name must match the
	 * one in writeStatus, or reads would miss what the service stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			"com.lorrario.lagukenanganakustik.Audioplayer_1616139216_786afb8af9.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * The static constants below call this method, so they get the prefix no matter where they sit
	 * in the file.
	 */
	public static String getActionPrefix()
	{
		return "com.lorrario.lagukenanganakustik.Audioplayer_1616139216_786afb8af9.PlaylistManager.";
	}
	static void setLoadedPlaylist(Playlist playlist)
	{
		Audioplayer_1616139216_786afb8af9_PlaylistManager.loadedPlaylist = playlist;
	}
	/**
	 * The current status name tells receivers which kind of failure happened. The file name and
	 * playlist id extras are added only when non-null, so receivers must cope when they are
	 * absent.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper sends through this manager, and onCreate runs before any
		// onHandleIntent call, so it is set in time.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.
			getInstance(this);
	}
	@Override
	public void onDestroy()
	{
		// While a save is in progress, its storage is not flagged. Otherwise active load or save
		// storage is marked CANCELLED. A started or running expander is cancelled whatever the
		// status.
		if (status != PlaylistStatus.SAVING)
		{
			if (storage != null && (storage.isLoading() || storage.isSaving()))
			{
				storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isStarted() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max age defaults to one day.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				// An empty or missing file name skips loading and reports ERROR_LOADING.
				if (fileName != null && !"".equals(fileName))
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// Cancellation is checked after the load returns, because a cancel intent may
					// have set the flag or the storage state from the main thread during the read.
					// A cancelled load reports CANCELLED_LOADING instead of a result.
					if (cancelled || (storage != null && storage.isCancelled()) || 
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if (playlist != null)
					{
						// Successful load.
						if (playlist != null)
						{
							Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so a receiver calling getLoadedPlaylist
							// sees the new playlist.
							loadedPlaylist = playlist;
							bcast.putExtra(EXTRA_FILENAME, fileName);
							bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bcast);
						}
						return;
					}
					// Load unsuccessful.
					Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is normally the one loadPlaylist set, such as STALE,
					// NOT_FOUND or ERROR_LOADING, telling receivers why nothing loaded.
					bcast.putExtra(EXTRA_STATUS, status.name());
					bcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(bcast);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if (playlist != null)
				{
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					Resources resources = null;
					// All four ids must be supplied. The default 0 is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int tracktypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a file name. An empty name turns saving off. A
					// missing name passes this check, then savePlaylist rejects it with
					// ERROR_SAVING.
					boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null && 
						(resources = getResources()) != null)
					{
						// Kept in a field so onStartCommand or onDestroy can cancel it while
						// addTracks runs.
						this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (this.expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descs = resources.getStringArray(descResId);
							String[] tracktypes = resources.getStringArray(tracktypeResId);
							expander.description = playlist.description;
							expander.genre = playlist.genre;
							expander.artist = playlist.artist;
							expander.copyright = playlist.copyright;
							expandedPlaylist = expander.addTracks(files, titles, descs, tracktypes).build();
						}	
					}
					// If a cancel during addTracks left the expander cancelled, whatever build
					// returned is dropped rather than published.
					if (this.expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The order is: AudioService is told first, then loadedPlaylist is
						// replaced and PLAYLIST_EXPANDED is sent, and only then comes the optional
						// save. So PLAYLIST_EXPANDED always comes before any PLAYLIST_SAVED.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Broadcast PLAYLIST_EXPANDED.
						if (expandedPlaylist != null)
						{
							Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(bcast);
						}
						// Save under fileName, but only if SAVE_AFTER_EXPANDING
						// is true and fileName is not empty.
						if (save)
						{
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Writes whatever loadedPlaylist holds. With no playlist loaded, or no file name,
				// it ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags,
		int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Cancel is handled here because onHandleIntent serves requests one by one, so a
			// queued cancel would be seen only after the work it should stop. The intent still
			// reaches super, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				// If onHandleIntent is running, its 
				// storage or expander objects might be performing
				// I/O operations, and we need it to terminate.
				if (storage != null)
				{
					storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/* Loads a playlist file from storage; returns null if the file
	 * is stale, missing or cannot be read. */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		storage = new Playlist.PlaylistStorage();
		if (storage != null)
		{
			try
			{
				long currentTime = System.currentTimeMillis();
				storage.open(this, fileName);
				// Age is measured from the timestamp that open read. A negative age, meaning a
				// timestamp later than now, also counts as stale.
				long timeSinceLastModifiedTime = currentTime - storage.timestamp;
				if (!storage.isCancelled() && !storage.hasFailed())
				{
					// Example: with the one-day default of 86,400,000 ms, a file written 25 hours
					// ago is 90,000,000 ms old, so it is marked STALE and never read. A max age of
					// 0 or less skips this check.
					if (maxAgeMilliSecs > 0 && (timeSinceLastModifiedTime < 0 ||
						timeSinceLastModifiedTime > maxAgeMilliSecs))
					{
						// Treat the file as stale.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Load the file.
						playlist = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (storage.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch comes before the IOException one because FileNotFoundException is its
				// subclass, so a missing file gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * On success it sets SAVED, broadcasts PLAYLIST_SAVED and returns early. A null playlist, a
	 * null or empty file name, or a failed write all fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a cancel intent can reach the storage that is writing.
			storage = new Playlist.PlaylistStorage(playlist);
			if (storage == null)
			{
				return;
			}
			try
			{
				storage.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	/**
	 * Updates the in-memory status used by broadcasts and onDestroy, and persists it for
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}
	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(
			"com.lorrario.lagukenanganakustik.Audioplayer_1616139216_786afb8af9.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the request goes on.
				// apply would return before writing.
				edit.commit();
			}
		}
	}
	/**
	 * Static so it outlives each service instance, since an IntentService stops once its queue is
	 * empty. All requests share it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistStorage storage;
	{
		// A new service instance reports UNKNOWN until its first request sets a status.
		status = PlaylistStatus.UNKNOWN;
	}
	// Constants.
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_SAVE= getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String BROADCAST_ERROR = 
		getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = 
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.lorrario.lagukenanganakustik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = 
		"com.lorrario.lagukenanganakustik.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID= 
		"com.lorrario.lagukenanganakustik.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = 
		"com.lorrario.lagukenanganakustik.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.lorrario.lagukenanganakustik.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.lorrario.lagukenanganakustik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = 
		"com.lorrario.lagukenanganakustik.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID= 
		"com.lorrario.lagukenanganakustik.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID= 
		"com.lorrario.lagukenanganakustik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Preferences key under which setStatus stores the status name.
	 */
	private static final String KEY_STATUS = "STATUS";
}
