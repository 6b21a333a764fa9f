/*
 * Callback interface that receives a cache key together with its new CacheItem.Status.
 */
package com.lanmerix.jonymp3.maybika;

/**
 * Told of each status change of a key of an {@link AudioCacheMap}.
 */
interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
