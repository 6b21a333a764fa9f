/*
 * Plays one track at a time with a fresh MediaPlayer per request and reports back through a
 * PlayerListener. The playlist field is static and set by the two static hooks, so it holds the
 * last loaded or expanded playlist even before any instance exists; play records which of its
 * items is playing. The player is released when a new track starts and when the service is
 * destroyed.
 */
package com.lanmerix.jonymp3.maybika;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service: plays the tracks of the {@link Playlist} it was told of.
 */
public class AudioService extends Service {

  /**
   * the {@link Playlist} this service was told of last
   */
  static volatile Playlist playlist;

  /**
   * Null before the first play and after onDestroy.
   */
  private MediaPlayer player;

  /**
   * Static hooks hand the playlist over without binding; the field is volatile so the latest
   * assignment is visible to the thread that calls play.
   */
  static void onPlaylistLoaded(Playlist loaded) {
    playlist = loaded;
  }

  static void onPlaylistExpanded(Playlist expanded) {
    playlist = expanded;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder<AudioService>(this);
  }

  @Override
  public void onDestroy() {
    if (player != null) {
      player.release();
      player = null;
    }
    super.onDestroy();
  }

  /**
   * Plays the given item, telling the listener of the resolved track or of the failure.
   */
  void play(final AudioItem item, final PlayerListener listener) {
    if (player != null) {
      player.release();
    }
    // Read once into a local so the null check and the index update use the same playlist even if
    // it is replaced meanwhile. indexOf compares with equals, which AudioItem leaves as identity,
    // so an item not taken from this playlist gives -1.
    final Playlist current = playlist;
    if (current != null) {
      current.currentIndex = current.items.indexOf(item);
    }
    player = new MediaPlayer();
    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        // Starts playback once preparing finishes, then reports the duration in milliseconds.
        mp.start();
        listener.onTrackResolved(new ResolvedTrack(item.location, mp.getDuration()));
      }
    });
    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        listener.onStatus(getString(R.string.unable_to_play_track, item.title), -1);
        listener.onTrackResolved(null);
        // Returning true marks the error as handled, so MediaPlayer does not also call an
        // OnCompletionListener.
        return true;
      }
    });
    try {
      player.setDataSource(item.location);
      // prepareAsync returns at once; success or failure arrives later through the two listeners
      // set above.
      player.prepareAsync();
    } catch (IOException e) {
      // -3 tells the listener the source could not be opened, as opposed to -1 from the error
      // callback.
      listener.onStatus(getString(R.string.unable_to_play_track, item.title), -3);
      listener.onTrackResolved(null);
    }
  }
}
