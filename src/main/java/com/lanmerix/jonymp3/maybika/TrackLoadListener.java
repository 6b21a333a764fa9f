package com.lanmerix.jonymp3.maybika;

/**
 * {@link PlayerListener} for track-loading, reporting to {@link Audio519660}.
 */
final class TrackLoadListener implements PlayerListener {
  /**
   * the {@link Audio519660} to use
   */
  final Audio519660 audio;
  
  /**
   * the {@link AudioItem} to use
   */
  final AudioItem item;

  /**
   * C'tor storing the given args in fields
   * @param audio the {@link Audio519660} to store
   * @param item the {@link AudioItem} to store
   */
  TrackLoadListener(Audio519660 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  /**
   * passes the resolved track together with the {@link AudioItem} on to {@link Audio519660}.
   */
  @Override
  public final void onTrackResolved(ResolvedTrack track) {
    // The resolved track is handed on together with the item this listener was created for.
    Audio519660.showPlaying(this.audio, this.item, track);
  }

  /**
   * stores the given message in {@link Audio519660} if the qualifier marks an error.
   */
  @Override
  public final void onStatus(String message, int qualifier) {
    // only the error-qualifiers -1 and -3 are of interest
    if (qualifier != -3 && qualifier != -1) {
      // Any other qualifier leaves the stored message untouched.
      return;
    }
    // Only the latest error is kept; a later error overwrites an earlier one.
    this.audio.errorMessage = message;
  }

}
