package com.lanmerix.jonymp3.maybika;

import android.widget.Toast;

/**
 * {@link Runnable} which shows the user that the track-info could not be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {
  /**
   * the {@link Audio519660} to use
   */
  final Audio519660 audio;

  /**
   * C'tor storing the given arg in field
   * @param audio the {@link Audio519660} to store
   */
  TrackInfoErrorRunnable(Audio519660 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed first so it does not stay open behind the toast.
    audio.removeDialog(3);
    // The activity itself serves as the Context for the toast.
    Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    toast.show();
  }
}
