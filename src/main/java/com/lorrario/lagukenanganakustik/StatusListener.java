/*
 * Given the URI and the new CacheStatus when a cached download's status changes.
 */
package com.lorrario.lagukenanganakustik;

public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
}
