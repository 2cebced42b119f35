/*
 * Downloads one file per queued intent on the IntentService worker and reports each stage as a
 * local broadcast that carries the request's extras. Cancels are handled in onStartCommand, which
 * runs on the main thread as each intent arrives, so a cancel takes effect while an earlier
 * download is still running. A cancel records a time per uri in cancelTimes, and the worker checks
 * that map before writing each chunk and again after the loop. A cancelled or failed download
 * deletes its partial file.
 */
package com.ixdelin.djmengharapkanmump3;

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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. An answer whose content
 * type is in UNACCEPTABLE_MIME_TYPES is refused. The CANCEL action cancels the downloads of its
 * uri that were asked for up to its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.ixdelin.djmengharapkanmump3.";

    /**
     * Written on the main thread by onStartCommand, read by the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (uri != null) {
                // A cancel without TIMESTAMP uses the current time, so it covers every download of
                // that uri requested so far; a later cancel for the same uri replaces the earlier
                // time.
                cancelTimes.put(uri, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel has done its work in onStartCommand.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String from = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        // A request without TIMESTAMP gets 0, so any recorded cancel for its uri cancels it.
        long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
        send("DOWNLOADING", intent);
        try {
            // Any IOException from here on, including the refusals thrown below, reaches the
            // catch, which deletes the file and sends ERROR with the exception's message.
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only a 200 answer is downloaded; any other code becomes an ERROR broadcast that
            // names the code and uri.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + from);
            }
            String type = connection.getContentType();
            // Parameters are dropped and the type lowercased before matching, so "Text/HTML;
            // charset=UTF-8" becomes "text/html"; a missing content type becomes "" and is matched
            // as such.
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            List<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                connection.disconnect();
                throw new IOException("Refused " + type + " from " + from);
            }
            // HttpURLConnection gives -1 when the server sends no length, and that -1 goes out as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long received = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                // read returns -1 at the end of the stream. Each chunk holds at most 16384 bytes
                // and produces one PROGRESS broadcast with the running total.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // Checked before the write, so no chunk is written once the cancel has been
                    // seen.
                    if (isCancelled(from, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    received += count;
                    Intent progress = newBroadcast("PROGRESS", intent);
                    progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", received);
                    progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            // Checked again because a cancel may be what ended the loop; in that case the partial
            // file is deleted and CANCELLED is sent instead of DOWNLOADED.
            if (isCancelled(from, timestamp)) {
                file.delete();
                send("CANCELLED", intent);
            } else {
                send("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            file.delete();
            Intent error = newBroadcast("ERROR", intent);
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // A download counts as cancelled when the cancel time is at or after its request time: a
        // cancel at 1500 stops requests stamped 1000 or 1500 but not one stamped 2000.
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * The broadcast carries all extras of the request, so the cache service can match it.
     */
    private static Intent newBroadcast(String event, Intent request) {
        Intent broadcast = new Intent(PREFIX + "FileDownloader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(String event, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(event, request));
    }
}
