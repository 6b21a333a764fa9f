package com.lanmerix.jonymp3.maybika;

/**
 * The tags read from a track's file.
 */
final class TrackMetadata {

  final String artist;

  final String album;

  final String genre;

  TrackMetadata(String artist, String album, String genre) {
    this.artist = artist;
    this.album = album;
    this.genre = genre;
  }
}
