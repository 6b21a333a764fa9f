/*
 * Holds a track's artist, album and genre tags as final strings; the constructor turns each null
 * into an empty string, so readers never see null.
 */
package com.lanmerix.jonymp3.maybika;

/**
 * The tags read from a track's file.
 */
final class TrackMetadata {

  final String artist;

  final String album;

  final String genre;

  /**
   * a missing tag (null) is kept as ""
   */
  TrackMetadata(String artist, String album, String genre) {
    this.artist = artist != null ? artist : "";
    this.album = album != null ? album : "";
    this.genre = genre != null ? genre : "";
  }
}
