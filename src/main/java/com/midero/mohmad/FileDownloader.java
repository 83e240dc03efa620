/*
 * Downloads one file per request on the IntentService worker thread, so requests run one after
 * another. A file already at TO_PATH counts as done unless OVERWRITE is set. Otherwise it
 * announces DOWNLOADING and opens the HTTP connection with an optional Accept header. It rejects
 * non-2xx codes and listed MIME types, copies the body in 8 KB chunks with a PROGRESS broadcast
 * after each, and ends with DOWNLOADED. Every broadcast echoes FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME through answer.
 */
package com.midero.mohmad;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * IntentService that fetches FROM_URI over HTTP into TO_PATH, one request at a time, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED or ERROR as local broadcasts.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST = "com.example.app.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.app.extra.";

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File file = new File(toPath);
        // The existing file is taken as complete without checking its size or content.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            sendDownloaded(intent);
            return;
        }
        send(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Example: a 404 reply gives a message starting "HTTP 404" followed by the server's
            // reason phrase. The target file is not opened yet, so nothing is written or left
            // behind.
            if (code < 200 || code > 299) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                sendError(intent, "Unacceptable content type " + contentType);
                return;
            }
            // getContentLength is -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long written = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    written += count;
                    // One PROGRESS per read, so the count depends on chunk sizes; PROGRESS_BYTES
                    // is the running total.
                    Intent progress = answer(intent, "PROGRESS");
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", written);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    broadcastManager.sendBroadcast(progress);
                }
            } finally {
                out.close();
                in.close();
            }
            sendDownloaded(intent);
        } catch (IOException e) {
            // Removes a partial file so a later request without OVERWRITE does not take it as
            // finished.
            file.delete();
            sendError(intent, e.toString());
        } finally {
            // Also runs on the early returns for bad codes and content types.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * A broadcast of the given kind carrying the request's FROM_URI, TO_PATH and
     * AUDIO_CACHE_FILENAME.
     */
    private static Intent answer(Intent request, String kind) {
        Intent broadcast = new Intent(BROADCAST + kind);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        broadcast.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return broadcast;
    }

    private void send(Intent request, String kind) {
        broadcastManager.sendBroadcast(answer(request, kind));
    }

    private void sendDownloaded(Intent request) {
        Intent broadcast = answer(request, "DOWNLOADED");
        broadcast.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The autoplay extras ride only on DOWNLOADED, including the early answer for an existing
        // file.
        broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendError(Intent request, String message) {
        Intent broadcast = answer(request, "ERROR");
        broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }
}
