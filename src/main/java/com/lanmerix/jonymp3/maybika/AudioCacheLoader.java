/*
 * Runs as an IntentService, so requests are handled one at a time on a worker thread. A map read
 * without error replaces whatever AudioCacheService has registered under the same file name, and
 * the reply copies the request's extras so the receiver gets back what it asked for.
 */
package com.lanmerix.jonymp3.maybika;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a new cache map, registers it under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.FILENAME");
        String result;
        try {
            // FileNotFoundException is caught before IOException because it is a subclass, so a
            // missing file is reported apart from other failures and registers nothing.
            // RuntimeException covers, for instance, an unknown status name in the file.
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.reply(intent, "com.lanmerix.jonymp3.maybika.AudioCacheLoader.broadcast." + result));
    }
}
