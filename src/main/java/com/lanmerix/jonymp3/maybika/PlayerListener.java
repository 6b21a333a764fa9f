package com.lanmerix.jonymp3.maybika;

/**
 * Told by {@link AudioService} about the track it is asked to play.
 */
interface PlayerListener {

  /**
   * @param track the track being played, or <code>null</code> if it can't be played
   */
  void onTrackResolved(ResolvedTrack track);

  /**
   * @param qualifier -1 for an error while preparing or playing,
   *                  -3 where the track's source can't be opened
   */
  void onStatus(String message, int qualifier);
}
