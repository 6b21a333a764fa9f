/*
 * Holds a playlist's id, name, items and playback state, with two helpers that produce instances.
 * PlaylistFile saves a playlist to, or loads one from, an app-private file in a fixed binary
 * layout, and PlaylistExpander builds one from parallel arrays of track data. Both keep a volatile
 * state that another thread may set to CANCELLED, and their loops check it between items, so a
 * cancelled load or expansion stops early and a cancelled load publishes nothing. A loaded
 * playlist is taken out of its file through the constructor taking a PlaylistFile.
 */
package com.lanmerix.jonymp3.maybika;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of {@link AudioItem}s with its playback state.
 */
final class Playlist {

  final String id;

  final String name;

  /**
   * The list object is shared with whatever supplied it: the PlaylistFile constructor passes the
   * file's list along, while build hands over a fresh copy.
   */
  final List<AudioItem> items;

  /**
   * index of the track being played
   */
  int currentIndex;

  boolean shuffle;

  /**
   * position within the current track in milliseconds
   */
  int currentPosition;

  /**
   * Stored and restored as a plain int; its values are not interpreted here.
   */
  int repeatMode;

  private Playlist(String id, String name, List<AudioItem> items) {
    this.id = id;
    this.name = name;
    this.items = items;
  }

  /**
   * Makes the {@link Playlist} which the given loaded {@link PlaylistFile} holds.
   * 
   * @param file the loaded file
   * @param context unused: the file holds all the data
   * @param marker unused
   */
  Playlist(PlaylistFile file, Context context, byte marker) {
    // The file must have loaded or been given a playlist, or file.playlist is null and this throws
    // NullPointerException; the items list is reused, not copied.
    this(file.playlist.id, file.playlist.name, file.playlist.items);
    currentIndex = file.playlist.currentIndex;
    shuffle = file.playlist.shuffle;
    currentPosition = file.playlist.currentPosition;
    repeatMode = file.playlist.repeatMode;
  }

  /**
   * A {@link Playlist} as stored in an app-private file.
   */
  static final class PlaylistFile {

    enum PlaylistFileState { LOADING, SAVING, DONE, FAILED, CANCELLED }

    /**
     * Volatile so a cancel from another thread is seen by the read loop; load never overwrites a
     * CANCELLED state.
     */
    volatile PlaylistFileState state;

    /**
     * when the file was written, in milliseconds since the epoch
     */
    long timestamp;

    /**
     * Set by the saving constructor or by a load that finishes uncancelled; null otherwise.
     */
    private Playlist playlist;

    /**
     * for loading a {@link Playlist}
     */
    PlaylistFile() {
    }

    /**
     * for saving the given {@link Playlist}
     */
    PlaylistFile(Playlist playlist) {
      this.playlist = playlist;
    }

    boolean isCancelled() {
      return state == PlaylistFileState.CANCELLED;
    }

    /**
     * reads what {@link #writeTo(DataOutputStream)} wrote into the app-private file
     * <code>fileName</code>; stops once {@link #state} is set to CANCELLED.
     */
    void load(Context context, String fileName) throws IOException {
      // Layout: timestamp, id, name, current index, shuffle, position, repeat mode, item count,
      // then location, title, description and type per item, matching writeTo field by field.
      if (!isCancelled()) {
        state = PlaylistFileState.LOADING;
      }
      try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
        long time = in.readLong();
        Playlist loaded = new Playlist(in.readUTF(), in.readUTF(), new ArrayList<AudioItem>());
        loaded.currentIndex = in.readInt();
        loaded.shuffle = in.readBoolean();
        loaded.currentPosition = in.readInt();
        loaded.repeatMode = in.readInt();
        // Checks for cancellation before each item, so a cancelled load stops reading; neither
        // playlist nor timestamp then changes and the state stays CANCELLED.
        for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
          loaded.items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
        }
        if (!isCancelled()) {
          timestamp = time;
          playlist = loaded;
          state = PlaylistFileState.DONE;
        }
      } catch (IOException e) {
        // A file cut short ends in EOFException, an IOException, so it is marked FAILED unless
        // already cancelled; the exception is rethrown either way.
        if (!isCancelled()) {
          state = PlaylistFileState.FAILED;
        }
        throw e;
      }
    }

    /**
     * writes the current time, the {@link Playlist}'s fields and its items
     */
    void writeTo(DataOutputStream out) throws IOException {
      // The timestamp is taken at write time and kept on this object, so it equals the value
      // written. writeUTF throws NullPointerException on null, so id, name and every item field
      // must be set.
      timestamp = System.currentTimeMillis();
      out.writeLong(timestamp);
      out.writeUTF(playlist.id);
      out.writeUTF(playlist.name);
      out.writeInt(playlist.currentIndex);
      out.writeBoolean(playlist.shuffle);
      out.writeInt(playlist.currentPosition);
      out.writeInt(playlist.repeatMode);
      out.writeInt(playlist.items.size());
      for (AudioItem item : playlist.items) {
        out.writeUTF(item.location);
        out.writeUTF(item.title);
        out.writeUTF(item.description);
        out.writeUTF(item.trackType);
      }
    }
  }

  /**
   * Builds a new {@link Playlist} from arrays of track data.
   */
  static final class PlaylistExpander {

    enum PlaylistExpanderState { STARTED, EXPANDING, EXPANDED, CANCELLED }

    volatile PlaylistExpanderState state = PlaylistExpanderState.STARTED;

    /**
     * Copied into each built playlist; they default to zero and false.
     */
    int currentIndex;

    boolean shuffle;

    int currentPosition;

    int repeatMode;

    private final Playlist playlist;

    PlaylistExpander(String id, String name) {
      playlist = new Playlist(id, name, new ArrayList<AudioItem>());
    }

    /**
     * adds one {@link AudioItem} for each index of the given arrays
     */
    PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
      // State moves from STARTED to EXPANDING to EXPANDED unless a cancel comes in, which no later
      // step overwrites.
      if (!isCancelled()) {
        state = PlaylistExpanderState.EXPANDING;
      }
      // Runs over the files array's length; the other arrays must be at least as long or an
      // ArrayIndexOutOfBoundsException stops the expansion midway. Calling expand twice appends a
      // second set of items.
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
      }
      if (!isCancelled()) {
        state = PlaylistExpanderState.EXPANDED;
      }
      return this;
    }

    /**
     * @return the new {@link Playlist} with the expanded items and this expander's fields
     */
    Playlist build() {
      // Copies the items into a new list, so later expand calls don't change a playlist already
      // built; build with no expand gives an empty playlist.
      Playlist built = new Playlist(playlist.id, playlist.name, new ArrayList<AudioItem>(playlist.items));
      built.currentIndex = currentIndex;
      built.shuffle = shuffle;
      built.currentPosition = currentPosition;
      built.repeatMode = repeatMode;
      return built;
    }

    void cancel() {
      state = PlaylistExpanderState.CANCELLED;
    }

    boolean isCancelled() {
      return state == PlaylistExpanderState.CANCELLED;
    }
  }
}
