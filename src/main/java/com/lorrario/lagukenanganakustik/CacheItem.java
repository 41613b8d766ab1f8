package com.lorrario.lagukenanganakustik;

/**
 * One entry of an AudioCacheMap: where its file is downloaded to, its size, whether it is pinned
 * against eviction, and its download status.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Starts as "" rather than null.
     */
    public String path = "";
    public int size;
    public boolean pinned;
    public CacheStatus status = CacheStatus.READY;

    /**
     * Always a new item: unpinned, size 0, status READY, path "".
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
