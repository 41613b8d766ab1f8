package com.lorrario.lagukenanganakustik;

/**
 * Something that keeps the download status of cached audio, such as AudioCacheService, which a
 * bound client reaches through its ServiceBinder.
 */
public interface CacheStatusSource {
}
