/*
 * Lets Audio519660 queue, delete and locate a track's cached file without depending on the service
 * that implements it; every method is keyed by the track's URL.
 */
package com.lanmerix.jonymp3.maybika;

/**
 * The audio cache as the app uses it: downloads tracks into the cache, deletes them and tells
 * where they are.
 */
interface AudioCache {

    /**
     * queues the download of the track at the given URL, unless it is cached already
     *
     * @return true if the file is cached or its download was queued
     */
    boolean queueDownload(String key);

    /**
     * deletes the cached file of the track at the given URL
     */
    boolean deleteCachedFile(String key);

    /**
     * True if the key has a file in the cache; Audio519660 checks it before asking for the path.
     */
    boolean isCached(String key);

    /**
     * @return the path of the track's file, or "" if it has none
     */
    String getCachePath(String key);
}
