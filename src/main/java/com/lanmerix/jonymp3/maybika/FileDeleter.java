/*
 * Deletes one file on a background thread and reports the outcome to its callback on the main
 * thread.
 */
package com.lanmerix.jonymp3.maybika;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its {@link DeleteCallback} on the main thread.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete returns false when the file is missing or
        // cannot be removed, and the callback gets that result.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
