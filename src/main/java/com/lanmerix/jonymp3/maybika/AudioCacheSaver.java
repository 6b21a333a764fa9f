/*
 * Handles one save request at a time on a worker thread, running as a foreground service with a
 * notification while it writes. It looks up the map AudioCacheService has registered under the
 * given file name and writes it with AudioCacheMap.save; if nothing is registered or the write
 * fails, ERROR is broadcast instead of SAVED. The reply carries the request's extras back.
 */
package com.lanmerix.jonymp3.maybika;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME into that app-private file, in the foreground,
 * and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's id, so the two services' notifications don't replace each
     * other.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * the notification shown while a cache file is written
     */
    static Notification notification(Context context) {
        // Shared with AudioCacheUpdater, which shows the same saving text while it writes.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        startForeground(NOTIFICATION_ID, notification(this));
        String fileName = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // Starts as ERROR and only becomes SAVED once save returns, so a missing map and a failed
        // write report the same result.
        String result = "ERROR";
        try {
            if (map != null) {
                map.save(this, fileName);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.reply(intent, "com.lanmerix.jonymp3.maybika.AudioCacheSaver.broadcast." + result));
        // Removes the notification once the reply is sent; it runs after a failure too, because
        // IOException is caught above.
        stopForeground(true);
    }
}
