/*
 * Receives the artist, album and genre read from a cached track's file.
 */
package com.lanmerix.jonymp3.maybika;

/**
 * Receives the {@link TrackMetadata} read from a track's file.
 */
interface InfoCallback {
  void onInfoReceived(TrackMetadata result);
}
