/*
 * Downloads one file per request on the IntentService's worker thread and reports each step as a
 * local broadcast built by reply, so every broadcast carries the request's extras. It first
 * announces DOWNLOADING, then requests FROM_URI with an optional Accept header and rejects non-200
 * answers and listed content types. It streams the body into TO_PATH with a PROGRESS broadcast per
 * chunk and ends with DOWNLOADED or, on any IOException, ERROR with the exception text.
 */
package com.lanmerix.jonymp3.maybika;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, broadcasting DOWNLOADING, PROGRESS, DOWNLOADED or
 * ERROR with the extras it was given.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.lanmerix.jonymp3.maybika.extra.";

    private static final String BROADCAST = "com.lanmerix.jonymp3.maybika.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * the broadcast that answers a request: its action, category DEFAULT and the request's extras
     */
    static Intent reply(Intent request, String action) {
        // putExtras copies all of the request's extras; the cache loader, saver and updater build
        // their replies here too, so they also echo back what they were asked.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Becomes true just before the output file is opened, so a failure before then never
        // deletes a file already at TO_PATH.
        boolean writing = false;
        broadcastManager.sendBroadcast(reply(intent, BROADCAST + "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any other status, such as 404, becomes an IOException carrying the code and reason,
            // which ends up as ERROR.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so text/html; charset=utf-8
            // matches a listed text/html; the match is exact and case-sensitive.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException(getString(R.string.unacceptable_content_type, type));
            }
            // -1 when the server sends no length; it is passed on as TOTAL_BYTES unchanged.
            long total = connection.getContentLengthLong();
            long read = 0;
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536];
                // read returns -1 at the end of the stream; each chunk, whether a full 64 KiB or a
                // short last one, sends one PROGRESS broadcast with the running total.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    read += n;
                    broadcastManager.sendBroadcast(reply(intent, BROADCAST + "PROGRESS")
                            .putExtra(EXTRA + "PROGRESS_BYTES", read)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            broadcastManager.sendBroadcast(reply(intent, BROADCAST + "DOWNLOADED"));
        } catch (IOException e) {
            // a partly written file must not count as cached
            if (writing) target.delete();
            // e.toString gives the exception's class name and its message.
            broadcastManager.sendBroadcast(reply(intent, BROADCAST + "ERROR")
                    .putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            // Disconnecting in finally frees the connection after success and failure alike.
            if (connection != null) connection.disconnect();
        }
    }
}
