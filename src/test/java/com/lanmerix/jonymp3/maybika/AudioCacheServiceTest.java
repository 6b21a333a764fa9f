/*
 * Service tests that drive AudioCacheService through the AppStart helper and a local TrackServer.
 * Each test starts the service with intents and settles the device before asserting. It then
 * checks the recorded broadcasts, the CacheItem status and pin flag, the files on disk, and the
 * cache map saved under a file name. The broadcasts are recorded from setUp onward, so actions()
 * lists them in the order they were sent. A test that needs a restart builds a new AppStart and
 * recorder and binds a fresh service to the saved map.
 */
package com.lanmerix.jonymp3.maybika;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  /**
   * This prefix is shared by the action, broadcast and extra names used below; actions() strips it
   * so assertions read "broadcast.SAVED".
   */
  private static final String CACHE = "com.lanmerix.jonymp3.maybika.AudioCache.";

  /**
   * These bytes are never decoded, only compared byte for byte with the downloaded file.
   */
  private static final byte[] AUDIO = "ID3 not really an mp3".getBytes();

  private AppStart device;

  private TrackServer server;

  private List<Intent> broadcasts;

  private AudioCacheService cache;

  @Before
  public void setUp() throws Exception {
    device = new AppStart();
    server = new TrackServer("audio/mpeg", AUDIO);
    broadcasts = record();
    cache = device.service(AudioCacheService.class);
  }

  @After
  public void tearDown() {
    server.close();
  }

  private List<Intent> record() {
    return device.record(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
        CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED",
        CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED");
  }

  private List<String> actions() {
    // For example, CACHE + "broadcast.DOWNLOADED" becomes "broadcast.DOWNLOADED".
    return broadcasts.stream().map(b -> b.getAction().substring(CACHE.length())).collect(Collectors.toList());
  }

  /**
   * The key travels as the FROM_URI extra, and settle() runs before the caller asserts on what the
   * action did.
   */
  private void run(String action, String key) throws Exception {
    device.start(new Intent(CACHE + "action." + action, null, device.app, AudioCacheService.class)
        .putExtra("com.lanmerix.jonymp3.maybika.extra.FROM_URI", key));
    device.settle();
  }

  private void offline() {
    ConnectivityManager connectivity = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network makes the service see the device as offline.
    shadowOf(connectivity).setActiveNetworkInfo(null);
  }

  private void useCacheFile(AudioCacheService service, String fileName) throws Exception {
    // The call is followed by settle() so the switch of map file is done before the test
    // continues.
    service.setCurrentFile(fileName, true);
    device.settle();
  }

  @Test
  public void downloadFetchesTheTrackIntoTheCacheAndSavesTheMap() throws Exception {
    useCacheFile(cache, "cache");
    String key = server.url("song.mp3");
    run("DOWNLOAD", key);

    assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getCachePath(key)).toPath()));
    assertTrue(actions().containsAll(List.of("broadcast.DOWNLOADING", "broadcast.DOWNLOADED", "broadcast.SAVED")));
    assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(key).status);
    assertTrue(cache.getItem(key).pinned);
    assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
    assertTrue(shadowOf(cache).isForegroundStopped());
    // Loading the map from disk checks that the save really wrote the new status.
    assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheMap.load(device.app, "cache").getItem(key).status);

    // A second download of the same key ends with ALREADY_IN_CACHE and still leaves the
    // foreground.
    run("DOWNLOAD", key);
    assertEquals("broadcast.ALREADY_IN_CACHE", actions().get(actions().size() - 1));
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test
  public void aChangeMadeWhileTheCacheIsSavingIsSavedNextTime() throws Exception {
    useCacheFile(cache, "cache");
    device.start(new Intent(CACHE + "action.SAVE_CACHE", null, device.app, AudioCacheService.class));
    // The short sleep lets the first save begin before the status change, so the change arrives
    // while that save runs.
    Thread.sleep(5);
    cache.setStatus(server.url("song.mp3"), CacheItem.Status.QUEUED);
    device.settle();
    device.start(new Intent(CACHE + "action.SAVE_CACHE", null, device.app, AudioCacheService.class)
        .putExtra("com.lanmerix.jonymp3.maybika.extra.ONLY_IF_CHANGED", true));
    device.settle();
    assertEquals(2, actions().stream().filter("broadcast.SAVED"::equals).count());
  }

  @Test
  public void downloadRefusesHtmlAndNeedsANetwork() throws Exception {
    // A text/html answer is refused even though the URL ends in .mp3. The key is marked ERROR and
    // no file is left behind.
    try (TrackServer html = new TrackServer("text/html; charset=utf-8", "<html></html>".getBytes())) {
      String key = html.url("page.mp3");
      run("DOWNLOAD", key);
      assertEquals(CacheItem.Status.ERROR, cache.getItem(key).status);
      assertEquals("broadcast.ERROR", actions().get(actions().size() - 1));
      assertFalse(new File(cache.getCachePath(key)).exists());
    }

    offline();
    // Offline, download returns false at once and does not stay in the foreground.
    assertFalse(cache.download(server.url("other.mp3"), false, false, null));
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test
  public void deleteRemovesTheCachedFile() throws Exception {
    String key = server.url("song.mp3");
    run("DOWNLOAD", key);
    String path = cache.getCachePath(key);
    assertTrue(new File(path).exists());

    // Delete works while offline. Afterwards the key is READY and unpinned again.
    offline();
    run("DELETE", key);
    assertFalse(new File(path).exists());
    assertEquals("broadcast.DELETED", actions().get(actions().size() - 1));
    assertEquals(CacheItem.Status.READY, cache.getItem(key).status);
    assertFalse(cache.getItem(key).pinned);
  }

  @Test
  public void aSavedCacheFileLoadsIntoANewServiceAndKeepsDownloadsMadeMeanwhile() throws Exception {
    String key = server.url("song.mp3");
    run("DOWNLOAD", key);
    String path = cache.getCachePath(key);
    device.start(new Intent(CACHE + "action.SAVE_CACHE", null, device.app, AudioCacheService.class)
        .putExtra("com.lanmerix.jonymp3.maybika.extra.FILENAME", "saved"));
    device.settle();
    assertEquals("broadcast.SAVED", actions().get(actions().size() - 1));

    // The new AppStart and recorder mean the fresh service and the broadcast list start from
    // nothing.
    device = new AppStart();
    broadcasts = record();
    AudioCacheService fresh = device.service(AudioCacheService.class);
    fresh.setCurrentFile("saved", true);
    String meanwhile = server.url("meanwhile.mp3");
    // The download is issued right after setCurrentFile, before the device settles, so the map
    // that loads must keep it rather than overwrite it.
    assertTrue(fresh.download(meanwhile, false, false, null));
    device.settle();
    assertTrue(actions().contains("broadcast.LOADED"));
    assertTrue(fresh.isCached(key));
    assertEquals(CacheItem.Status.DOWNLOADED, fresh.getItem(key).status);
    // The cached key keeps the same path it had in the first service.
    assertEquals(path, fresh.getCachePath(key));
    assertTrue(fresh.isCached(meanwhile));
    assertEquals(CacheItem.Status.DOWNLOADED, fresh.getItem(meanwhile).status);

    // Switching to a map file that was never saved ends with an ERROR broadcast.
    useCacheFile(fresh, "missing");
    assertEquals("broadcast.ERROR", actions().get(actions().size() - 1));
  }

  @Test
  public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
    useCacheFile(cache, "first");
    String key = server.url("song.mp3");
    assertTrue(cache.download(key, false, false, null));
    // The map is switched while the download for "first" may still be pending. Loading "first"
    // afterwards shows the result was stored in the map that was current when the download began.
    useCacheFile(cache, "second");
    device.settle();

    AudioCacheMap first = AudioCacheMap.load(device.app, "first");
    assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(key).status);
    assertTrue(first.getItem(key).pinned);
    assertTrue(new File(first.getPath(key)).exists());
    assertTrue(actions().contains("broadcast.DOWNLOADED"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void theBinderAnswersForCachedAndUnknownKeys() throws Exception {
    String key = server.url("song.mp3");
    run("DOWNLOAD", key);
    // onBind returns a LocalBinder, which gives the service itself as an AudioCache.
    AudioCache bound = ((LocalBinder<AudioCacheService>) cache.onBind(new Intent())).getService();

    assertTrue(bound.isCached(key));
    assertTrue(new File(bound.getCachePath(key)).exists());
    assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(key).status);
    String unknown = server.url("unknown.mp3");
    assertFalse(bound.isCached(unknown));
    // An unknown key gets an empty path and reads as READY rather than failing.
    assertEquals("", bound.getCachePath(unknown));
    assertEquals(CacheItem.Status.READY, cache.getItem(unknown).status);
  }
}
