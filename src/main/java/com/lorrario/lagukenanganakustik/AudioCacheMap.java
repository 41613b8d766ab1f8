/*
 * An access-ordered LinkedHashMap holds the items, and every path that adds an item goes through
 * put, which runs evict. Eviction may delete files on disk and report them through DeleteCallback.
 * Status changes go to StatusListener once the map's lock is released. writeTo and readFrom share
 * one binary layout, so they must change together.
 */
package com.lorrario.lagukenanganakustik;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached audio items by URI, least recently used first. Past its size the least recently used
 * unpinned item goes, and a file downloaded for it is deleted. The services that save, load and
 * update the cache files run on worker threads, so every access is synchronized.
 */
public class AudioCacheMap {

    /**
     * Called from evict while the map's lock is held; ok is the result of File.delete.
     */
    public interface DeleteCallback {
        void onDelete(String fromUri, String path, boolean ok);
    }

    /**
     * With size 0, each new URI evicts every older unpinned item, keeping only itself and pinned
     * ones.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Each listener is read once into a local, so a listener cleared by another thread is not
     * called halfway.
     */
    volatile StatusListener statusListener;
    volatile DeleteCallback deleteCallback;

    private final int size;
    /**
     * The access order is true, so get and put move an entry to the end and iteration starts at
     * the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);
    /** Where downloads go; kept with the map. */
    private String directory = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_MUSIC).getAbsolutePath();

    /**
     * size is the bound evict keeps to; deleteCallback may be null, and then deletions go
     * unreported.
     */
    public AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
    }

    /**
     * A missing URI yields CacheItem.empty() and adds nothing, but a hit counts as an access and
     * moves the item to the recent end, as getStatus, getPath and isDownloaded do too.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * containsKey does not touch the access order, unlike getItem.
     */
    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    public CacheItem.CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    /** Pinned items are the downloaded ones: delete() unpins an item once its file is gone. */
    public boolean isDownloaded(String fromUri) {
        return getItem(fromUri).pinned;
    }

    public synchronized String getDirectory() {
        return directory;
    }

    /**
     * Only the URI is passed, with no Content-Disposition or MIME type, so the name comes from the
     * URI alone.
     */
    public String getFileName(String fromUri) {
        return URLUtil.guessFileName(fromUri, null, null);
    }

    public String getDownloadPath(String fromUri) {
        return new File(getDirectory(), getFileName(fromUri)).getAbsolutePath();
    }

    /**
     * Each setter creates the item if absent, which can evict older ones.
     */
    public synchronized void setPath(String fromUri, String path) {
        put(fromUri).path = path;
    }

    public synchronized void setSize(String fromUri, int size) {
        put(fromUri).size = size;
    }

    public synchronized void setPinned(String fromUri, boolean pinned) {
        put(fromUri).pinned = pinned;
    }

    /**
     * An unchanged status returns early and notifies no one; the listener runs after the lock is
     * released.
     */
    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = put(fromUri);
            if (item.status == status) return;
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(fromUri, status);
    }

    /**
     * Two separate locked steps, so another thread can see the new size with the old status.
     */
    public void setSizeAndStatus(String fromUri, int size, CacheItem.CacheStatus status) {
        setSize(fromUri, size);
        setStatus(fromUri, status);
    }

    /** Copies every item of the other map into this one, over any item of the same URI. */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem from = entry.getValue();
                CacheItem item = put(entry.getKey());
                item.path = from.path;
                item.size = from.size;
                item.pinned = from.pinned;
                item.status = from.status;
            }
        }
    }

    /**
     * The layout is the directory, an item count, then per item the URI, path, size, pinned flag
     * and status name, from least to most recently used; the stream is flushed, not closed.
     */
    public synchronized void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeUTF(directory);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.path);
            data.writeInt(item.size);
            data.writeBoolean(item.pinned);
            data.writeUTF(item.status.name());
        }
        data.flush();
    }

    /**
     * Items are re-put in stored order, which rebuilds the access order. Each item's pinned flag
     * is set before the next put, so evict sees it. If the file holds more items than size, the
     * oldest unpinned ones are dropped and their files deleted. An unknown status name makes
     * valueOf throw IllegalArgumentException, not IOException.
     */
    public static AudioCacheMap readFrom(InputStream in, int size) throws IOException {
        DataInputStream data = new DataInputStream(in);
        AudioCacheMap map = new AudioCacheMap(size, null);
        map.directory = data.readUTF();
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = map.put(data.readUTF());
            item.path = data.readUTF();
            item.size = data.readInt();
            item.pinned = data.readBoolean();
            item.status = CacheItem.CacheStatus.valueOf(data.readUTF());
        }
        return map;
    }

    /** The item for the URI, made when there is none; making one may evict another. */
    private CacheItem put(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Callers hold the lock, or own a map not yet shared; fields are set after this returns,
        // so evict skips the new item by identity.
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
            evict(item);
        }
        return item;
    }

    /**
     * Example with size 2 holding A (pinned), B and C, then D is added: A is skipped, B and C are
     * removed, leaving A and D. With enough pinned items, the loop runs out and the map stays
     * above size.
     */
    private void evict(CacheItem added) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > size && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            CacheItem item = eldest.getValue();
            if (item.pinned || item == added) continue;
            iterator.remove();
            File file = new File(item.path);
            // An empty path means no file; the callback fires only when a file existed, with ok
            // false if its deletion failed.
            if (item.path.length() > 0 && file.exists()) {
                boolean ok = file.delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) callback.onDelete(eldest.getKey(), item.path, ok);
            }
        }
    }
}
