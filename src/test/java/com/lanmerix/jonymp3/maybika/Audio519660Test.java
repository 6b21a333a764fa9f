/*
 * Drives the main activity Audio519660 end to end through AppStart, against a TrackServer that
 * serves three bytes as audio/mpeg. Each test gets a fresh AppStart and server.
 * startWithServerTracks writes a saved playlist of two server URLs before launch, so the app loads
 * it instead of the built-in list. Playback and tag reading are faked by registering shadow media
 * data for exact URLs or cache paths. Menu actions go through choose, which settles the app after
 * each pick.
 */
package com.lanmerix.jonymp3.maybika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio519660Test {

  // the context menu's items, in their order
  private static final int DOWNLOAD = 0;
  private static final int DELETE = 1;
  private static final int TRACK_INFO = 2;

  private AppStart device;

  private TrackServer server;

  @Before
  public void setUp() throws Exception {
    device = new AppStart();
    // Each test gets its own server, which tearDown closes.
    server = new TrackServer("audio/mpeg", new byte[] {1, 2, 3});
  }

  @After
  public void tearDown() {
    server.close();
  }

  private static List<String> titles(Audio519660 audio) {
    // Reads the adapter items as Strings, so the list's adapter must hold titles as strings.
    ListView list = audio.findViewById(R.id.tracks);
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < list.getCount(); i++) {
      titles.add((String) list.getItemAtPosition(i));
    }
    return titles;
  }

  /**
   * starts the app with a saved playlist of the server's tracks one.mp3 and two.mp3
   */
  private Audio519660 startWithServerTracks() throws Exception {
    // Two tracks titled One and Two, with empty descriptions and type audio/mpeg.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
    expander.expand(new String[] {server.url("one.mp3"), server.url("two.mp3")}, new String[] {"One", "Two"},
        new String[] {"", ""}, new String[] {"audio/mpeg", "audio/mpeg"});
    // The file is written into the app's private files before launch, so the launch loads it
    // instead of building the built-in list.
    try (DataOutputStream out = new DataOutputStream(device.app.openFileOutput(Audio519660.PLAYLIST_FILE, 0))) {
      new Playlist.PlaylistFile(expander.build()).writeTo(out);
    }
    return (Audio519660) device.launch();
  }

  /**
   * long-presses the track at the position and picks the context menu's item
   */
  private void choose(Audio519660 audio, int position, int menuItem) throws Exception {
    ListView list = audio.findViewById(R.id.tracks);
    // getChildAt(position) matches the track's position only while the list is not scrolled.
    list.showContextMenuForChild(list.getChildAt(position));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, menuItem, 0);
    // Settling lets the services started by the pick finish before the caller checks files or
    // dialogs.
    device.settle();
  }

  private String cachePath(String key) {
    // The cache is keyed by the track's URL.
    return device.service(AudioCacheService.class).getCachePath(key);
  }

  /**
   * @return the text of the track-info dialog
   */
  private static String infoText() {
    // Reads the dialog's standard message view.
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
  }

  @Test
  public void theFirstStartShowsTheTrackListAndTheNextStartLoadsItsSavedPlaylist() throws Exception {
    // The built-in list has three titles.
    List<String> trackList = List.of(device.app.getResources().getStringArray(R.array.track_titles));
    assertEquals(3, trackList.size());
    assertEquals(trackList, titles((Audio519660) device.launch()));
    // The first start saves the built-in playlist, which is what the second start loads.
    assertTrue(device.app.getFileStreamPath(Audio519660.PLAYLIST_FILE).exists());

    // A new AppStart clears the static state, while the app's files stay, as after a process
    // restart.
    device = new AppStart();
    Audio519660 again = (Audio519660) device.launch();
    assertEquals(PlaylistStatus.FRESH, Audio519660_PlaylistManager.readStatus(again));
    assertEquals(trackList, titles(again));
  }

  @Test
  public void aTappedTrackPlaysOrShowsWhyItCannot() throws Exception {
    Audio519660 audio = startWithServerTracks();
    // A duration of 65000 ms is 65 seconds, shown as 1:05.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("one.mp3")),
        new ShadowMediaPlayer.MediaInfo(65000, 0));
    // Registering an exception for this data source makes setting it on the player throw.
    ShadowMediaPlayer.addException(DataSource.toDataSource(server.url("two.mp3")), new IOException("gone"));
    ListView list = audio.findViewById(R.id.tracks);
    TextView playing = audio.findViewById(R.id.playing);

    list.performItemClick(list.getChildAt(0), 0, 0);
    device.settle();
    assertEquals("Playing: One (1:05)", playing.getText().toString());

    list.performItemClick(list.getChildAt(1), 1, 1);
    device.settle();
    assertEquals("Unable to play Two", playing.getText().toString());
  }

  @Test
  public void downloadAndDeleteFromTheMenuReachTheCache() throws Exception {
    Audio519660 audio = startWithServerTracks();
    choose(audio, 0, DOWNLOAD);
    // The download lands at the cache path derived from the URL.
    File file = new File(cachePath(server.url("one.mp3")));
    assertTrue(file.exists());

    choose(audio, 0, DELETE);
    assertFalse(file.exists());
  }

  @Test
  public void trackInfoShowsTagsOfDownloadedTracksAndTitleAndLocationOfOthers() throws Exception {
    Audio519660 audio = startWithServerTracks();
    choose(audio, 0, TRACK_INFO);
    // Before the download no tags are read, so Artist, Album, Genre and Comment are empty.
    assertEquals("Title: One\nArtist: \nAlbum: \nGenre: \nComment: \nLocation: " + server.url("one.mp3"),
        infoText());

    choose(audio, 0, DOWNLOAD);
    String path = cachePath(server.url("one.mp3"));
    // Tags are registered for the cache path, so they are read only once the file has been
    // downloaded.
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
    choose(audio, 0, TRACK_INFO);
    assertTrue(audio.infoAvailable);
    assertEquals("Title: One\nArtist: Artist\nAlbum: Album\nGenre: Genre\nComment: \nLocation: " + server.url("one.mp3"),
        infoText());
  }

  @Test
  public void aFailedTagReadShowsAToast() throws Exception {
    Audio519660 audio = startWithServerTracks();
    choose(audio, 1, DOWNLOAD);
    // Reading tags from the downloaded file now throws, which the app reports with a toast.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cachePath(server.url("two.mp3"))),
        new IllegalArgumentException("not audio"));
    choose(audio, 1, TRACK_INFO);
    assertEquals(audio.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }
}
