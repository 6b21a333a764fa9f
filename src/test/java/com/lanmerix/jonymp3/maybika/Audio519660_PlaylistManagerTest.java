/*
 * Tests the Audio519660_PlaylistManager service by sending it action intents through AppStart and
 * checking three results: the last local broadcast, the status stored in shared preferences, and
 * the static current playlist. action() builds an explicit intent for the prefix, then "action."
 * and a name, carrying a file name. run() starts all given intents before a single settle.
 * twoTracks sets a known current playlist with every playback field away from its default, and
 * assertSameTracks compares field by field because a loaded playlist is a new object.
 */
package com.lanmerix.jonymp3.maybika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio519660_PlaylistManagerTest {

  private static final String PREFIX = Audio519660_PlaylistManager.getActionPrefix();

  private AppStart device;

  private List<Intent> broadcasts;

  @Before
  public void setUp() throws Exception {
    device = new AppStart();
    // Recording starts before any action, so every broadcast of the test is captured.
    broadcasts = device.record(PREFIX + "broadcast.ERROR", PREFIX + "broadcast.PLAYLIST_LOADED",
        PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
        PREFIX + "broadcast.PLAYLIST_SAVED");
  }

  private Intent action(String name, String fileName) {
    // An explicit component is needed because AppStart.start finds the service by class name.
    return new Intent(PREFIX + "action." + name, null, device.app, Audio519660_PlaylistManager.class)
        .putExtra(Audio519660_PlaylistManager.EXTRA_FILENAME, fileName);
  }

  /**
   * All intents reach the service before settle runs any queued work, so a CANCEL is handed over
   * ahead of the load or expand that follows it.
   */
  private void run(Intent... intents) throws Exception {
    for (Intent intent : intents) {
      device.start(intent);
    }
    device.settle();
  }

  private String lastBroadcast() {
    // Strips the prefix, so an action of the prefix plus "broadcast.ERROR" becomes
    // "broadcast.ERROR".
    return broadcasts.get(broadcasts.size() - 1).getAction().substring(PREFIX.length());
  }

  private PlaylistStatus status() {
    return Audio519660_PlaylistManager.readStatus(device.app);
  }

  /**
   * a current playlist of two tracks, with its playback state set
   */
  private static Playlist twoTracks() {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id-1", "Mine");
    // Non-default values make any field lost in a save and load show up in assertSameTracks.
    expander.currentIndex = 1;
    expander.shuffle = true;
    expander.currentPosition = 4200;
    expander.repeatMode = 2;
    Playlist playlist = expander.expand(new String[] {"http://localhost/a.mp3", "http://localhost/b.mp3"},
        new String[] {"A", "B"}, new String[] {"a", "b"}, new String[] {"audio/mpeg", "audio/ogg"}).build();
    Audio519660_PlaylistManager.setCurrentPlaylist(playlist);
    return playlist;
  }

  private static void assertSameTracks(Playlist expected, Playlist actual) {
    assertEquals(expected.id, actual.id);
    assertEquals(expected.name, actual.name);
    assertEquals(expected.currentIndex, actual.currentIndex);
    assertEquals(expected.shuffle, actual.shuffle);
    assertEquals(expected.currentPosition, actual.currentPosition);
    assertEquals(expected.repeatMode, actual.repeatMode);
    assertEquals(expected.items.size(), actual.items.size());
    for (int i = 0; i < expected.items.size(); i++) {
      AudioItem item = actual.items.get(i);
      assertEquals(expected.items.get(i).location, item.location);
      assertEquals(expected.items.get(i).title, item.title);
      assertEquals(expected.items.get(i).description, item.description);
      assertEquals(expected.items.get(i).trackType, item.trackType);
    }
  }

  @Test
  public void saveWritesTheCurrentPlaylistAndFailsWithoutOneOrAName() throws Exception {
    twoTracks();
    run(action("SAVE", "list"));
    assertEquals("broadcast.PLAYLIST_SAVED", lastBroadcast());
    assertEquals(PlaylistStatus.SAVED, status());
    assertTrue(device.app.getFileStreamPath("list").exists());

    // A null file name makes saving fail.
    run(action("SAVE", null));
    assertEquals("broadcast.ERROR", lastBroadcast());
    assertEquals(PlaylistStatus.ERROR_SAVING, status());

    // Without a current playlist there is nothing to save, so the save fails.
    Audio519660_PlaylistManager.setCurrentPlaylist(null);
    run(action("SAVE", "other"));
    assertEquals("broadcast.ERROR", lastBroadcast());
    assertEquals(PlaylistStatus.ERROR_SAVING, status());
  }

  @Test
  public void loadRestoresTheSavedPlaylistAndTellsAudioService() throws Exception {
    Playlist saved = twoTracks();
    run(action("SAVE", "list"));
    // Cleared so that only the load can bring the playlist back.
    Audio519660_PlaylistManager.setCurrentPlaylist(null);

    run(Audio519660_PlaylistManager.createLoadIntent(device.app, "list"));
    assertEquals("broadcast.PLAYLIST_LOADED", lastBroadcast());
    assertEquals("id-1", broadcasts.get(broadcasts.size() - 1)
        .getStringExtra(Audio519660_PlaylistManager.EXTRA_PLAYLIST_ID));
    assertEquals(PlaylistStatus.FRESH, status());
    assertSameTracks(saved, Audio519660_PlaylistManager.getCurrentPlaylist());
    // The manager hands the very same object to AudioService.
    assertSame(Audio519660_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
  }

  @Test
  public void loadTellsOfMissingStaleAndUnreadableFiles() throws Exception {
    // No file named none was ever written.
    run(Audio519660_PlaylistManager.createLoadIntent(device.app, "none"));
    assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastBroadcast());
    assertEquals(PlaylistStatus.NOT_FOUND, status());

    twoTracks();
    run(action("SAVE", "list"));
    // After sleeping 20 ms, the file is older than the 10 ms maximum age, so the load reports
    // STALE.
    Thread.sleep(20);
    run(action("LOAD", "list").putExtra(Audio519660_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
    assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastBroadcast());
    assertEquals(PlaylistStatus.STALE, status());

    // Three arbitrary bytes are not a playlist file, so the load fails with ERROR_LOADING.
    try (FileOutputStream out = device.app.openFileOutput("broken", 0)) {
      out.write(new byte[] {1, 2, 3});
    }
    run(Audio519660_PlaylistManager.createLoadIntent(device.app, "broken"));
    assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastBroadcast());
    assertEquals(PlaylistStatus.ERROR_LOADING, status());
  }

  /**
   * The extras pass array resource ids, and saving after expanding makes the status end as SAVED.
   */
  private Intent expand(String fileName) {
    return action("EXPAND", fileName)
        .putExtra(Audio519660_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
        .putExtra(Audio519660_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
        .putExtra(Audio519660_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
        .putExtra(Audio519660_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
        .putExtra(Audio519660_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
  }

  @Test
  public void expandMakesThePlaylistFromTheTrackArraysAndSavesIt() throws Exception {
    Playlist before = twoTracks();
    run(expand("expanded"));
    // The expanded broadcast need not be the last one, because the save follows it.
    assertTrue(broadcasts.stream().anyMatch(b -> b.getAction().endsWith("PLAYLIST_EXPANDED")));
    assertEquals(PlaylistStatus.SAVED, status());
    Playlist expanded = Audio519660_PlaylistManager.getCurrentPlaylist();
    assertEquals(3, expanded.items.size());
    assertEquals("Track Two", expanded.items.get(1).title);
    assertEquals(device.app.getResources().getStringArray(R.array.track_files)[2], expanded.items.get(2).location);
    // The expansion keeps the id and playback position of the playlist that was current before it.
    assertEquals(before.id, expanded.id);
    assertEquals(before.currentPosition, expanded.currentPosition);
    assertSame(expanded, AudioService.playlist);

    Audio519660_PlaylistManager.setCurrentPlaylist(null);
    run(Audio519660_PlaylistManager.createLoadIntent(device.app, "expanded"));
    assertSameTracks(expanded, Audio519660_PlaylistManager.getCurrentPlaylist());

    // Without a current playlist, the same expansion fails.
    Audio519660_PlaylistManager.setCurrentPlaylist(null);
    run(expand("expanded"));
    assertEquals("broadcast.ERROR", lastBroadcast());
    assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
  }

  @Test
  public void cancelEndsALoadAndAnExpansion() throws Exception {
    twoTracks();
    run(action("SAVE", "list"));
    // Since the cancel is handed over before the load, the load ends as CANCELLED_LOADING.
    run(action("CANCEL", null), Audio519660_PlaylistManager.createLoadIntent(device.app, "list"));
    assertEquals("broadcast.ERROR", lastBroadcast());
    assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

    run(action("CANCEL", null), expand("list"));
    assertEquals("broadcast.ERROR", lastBroadcast());
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    // The cancelled expansion leaves the earlier two-track playlist in place.
    assertEquals(2, Audio519660_PlaylistManager.getCurrentPlaylist().items.size());
  }

  @Test
  public void statusQueriesAnswerFromTheStoredStatus() throws Exception {
    // Nothing has been stored yet, so the status reads UNKNOWN.
    assertEquals(PlaylistStatus.UNKNOWN, status());
    twoTracks();
    run(action("SAVE", "list"));
    assertEquals(PlaylistStatus.SAVED, status());
    assertFalse(Audio519660_PlaylistManager.isSaving(device.app));
    assertFalse(Audio519660_PlaylistManager.isLoading(device.app));

    // Writing EXPANDING straight under the STATUS key shows that all three queries count an
    // expansion as busy.
    device.app.getSharedPreferences("com.lanmerix.jonymp3.maybika.Audio519660.PlaylistManager", 0)
        .edit().putString("STATUS", "EXPANDING").commit();
    assertTrue(Audio519660_PlaylistManager.isExpanding(device.app));
    assertTrue(Audio519660_PlaylistManager.isLoading(device.app));
    assertTrue(Audio519660_PlaylistManager.isSaving(device.app));
  }
}
