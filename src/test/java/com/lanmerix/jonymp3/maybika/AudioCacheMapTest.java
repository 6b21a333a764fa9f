/*
 * Unit tests for AudioCacheMap under Robolectric, checking how it picks file names from URLs and
 * how merge combines two maps. Each test builds fresh maps, so nothing is shared between tests.
 */
package com.lanmerix.jonymp3.maybika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

  @Test
  public void generatedNamesComeFromTheUrlAndAreNotUsedByAnotherKey() {
    AudioCacheMap map = new AudioCacheMap(null);
    // The name is the last URL segment with %20 decoded to an underscore and the query dropped, so
    // "my%20song.mp3?x=1" gives "my_song.mp3".
    assertEquals("my_song.mp3", map.generateName("http://localhost/a/my%20song.mp3?x=1"));
    map.setName("http://localhost/a/song.mp3", "song.mp3");
    assertEquals("song.mp3", map.generateName("http://localhost/a/song.mp3"));
    // The key that already holds "song.mp3" keeps it, and a different key wanting the same name
    // gets the "1_" prefix.
    assertEquals("1_song.mp3", map.generateName("http://localhost/b/song.mp3"));
    // A URL with no last segment falls back to "track".
    assertEquals("track", map.generateName("http://localhost/"));
  }

  @Test
  public void mergeTakesMissingKeysAndDeletesTheOtherFileOfAKeyHeldByBoth() throws Exception {
    final List<String> deleted = new ArrayList<>();
    AudioCacheMap mine = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + success));
    AudioCacheMap other = new AudioCacheMap(null);
    mine.setName("both", "mine.mp3");
    other.setName("both", "theirs.mp3");
    other.setName("only-other", "only.mp3");
    other.setStatus("only-other", CacheItem.Status.DOWNLOADED);
    // The file must exist on disk for merge to have something to delete.
    File theirs = new File(other.getPath("both"));
    theirs.getParentFile().mkdirs();
    assertTrue(theirs.createNewFile());

    mine.merge(other);
    assertEquals("mine.mp3", mine.getItem("both").name);
    assertFalse(theirs.exists());
    assertEquals(List.of("both true"), deleted);
    assertEquals(CacheItem.Status.DOWNLOADED, mine.getItem("only-other").status);
    assertEquals("only.mp3", mine.getItem("only-other").name);
  }
}
