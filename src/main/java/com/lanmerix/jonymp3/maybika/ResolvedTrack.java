/*
 * Holds a track's location and duration, both final and set once by the constructor.
 */
package com.lanmerix.jonymp3.maybika;

/**
 * A track that {@link AudioService} plays.
 */
final class ResolvedTrack {

  final String location;

  /**
   * in milliseconds
   */
  final int duration;

  ResolvedTrack(String location, int duration) {
    this.location = location;
    this.duration = duration;
  }
}
