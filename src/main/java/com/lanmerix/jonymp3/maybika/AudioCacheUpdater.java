/*
 * Handles SET_DOWNLOADED requests one at a time on a worker thread, as a foreground service with
 * the shared saving notification. It updates the map registered for the file, or loads the file,
 * or starts an empty map when the file does not exist yet. It then marks the key as downloaded and
 * pinned under the downloaded file's name and writes the whole map back. The reply echoes the
 * request's extras, so key, path and autoplay data go back to whoever listens.
 */
package com.lanmerix.jonymp3.maybika;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to (AUDIO_CACHE_FILENAME), in the
 * foreground, and broadcasts SAVED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored without a reply.
        if (intent == null
                || !"com.lanmerix.jonymp3.maybika.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        String fileName = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.KEY");
        String path = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    // A map loaded here is not registered, so the change only reaches the file.
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Only the last name of PATH is kept, and getPath later joins it with getDirectory, so
            // the file must sit in that directory to be found again. Setting the status last fires
            // a registered map's status listener after name and pin are in place.
            map.setName(key, new File(path).getName());
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, fileName);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.reply(intent, "com.lanmerix.jonymp3.maybika.AudioCacheUpdater.broadcast." + result));
        stopForeground(true);
    }
}
