/*
 * Holds one cached track's file name, download status, pin flag and progress, all mutable so
 * AudioCacheMap can update them in place.
 */
package com.lanmerix.jonymp3.maybika;

/**
 * One track in an {@link AudioCacheMap}.
 */
class CacheItem {

    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * name of the track's file in the cache directory, or null if it has none
     */
    String name;

    Status status = Status.READY;

    boolean pinned;

    int progress;

    /**
     * Returns a new item each time, so changing what getItem returns for an unknown key changes
     * nothing in the map.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
