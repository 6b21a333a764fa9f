/*
 * Holds one track's URL, title, description and type as final fields, which PlaylistFile writes
 * and reads in this order.
 */
package com.lanmerix.jonymp3.maybika;

/**
 * One track of a {@link Playlist}.
 */
final class AudioItem {
  /**
   * the track's URL
   */
  final String location;

  final String title;

  final String description;

  final String trackType;

  AudioItem(String location, String title, String description, String trackType) {
    this.location = location;
    this.title = title;
    this.description = description;
    this.trackType = trackType;
  }
}
