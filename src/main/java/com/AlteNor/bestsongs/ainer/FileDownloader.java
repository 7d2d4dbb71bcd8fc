package com.AlteNor.bestsongs.ainer;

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
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time. Broadcasts DOWNLOADING when the
 * transfer starts, PROGRESS as bytes arrive, then DOWNLOADED; ERROR with ERROR_MESSAGE on an HTTP
 * error status, an unacceptable content type or an I/O failure, and then no file is left. Each
 * broadcast carries the extras of the request.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.TO_PATH"));
        try {
            // The cast requires an http or https URL. No request is sent until getResponseCode.
            HttpURLConnection connection = (HttpURLConnection)new URL(fromUri).openConnection();
            // Must be set before getResponseCode, which sends the request.
            connection.setRequestProperty("Accept",
                    intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.ACCEPT_HEADER"));
            int responseCode = connection.getResponseCode();
            // Only 400 and above count as errors. Any lower code goes on to read the body.
            if (responseCode >= 400) {
                broadcastError(intent, responseCode + " " + connection.getResponseMessage());
                return;
            }
            // The parameters after ';', such as the charset, don't count.
            String contentType = String.valueOf(connection.getContentType()).split(";")[0].trim();
            // A missing Content-Type becomes "null" through String.valueOf. The list has to hold
            // "null" to reject it.
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.AlteNor.bestsongs.ainer.extra.UNACCEPTABLE_MIME_TYPES");
            // A missing list accepts every content type.
            if (unacceptable != null && unacceptable.contains(contentType)) {
                broadcastError(intent, "Unacceptable content type " + contentType);
                return;
            }
            // -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            // Sent before the output file is opened.
            broadcast(intent, "com.AlteNor.bestsongs.ainer.FileDownloader.broadcast.DOWNLOADING");
            long progress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                // One PROGRESS broadcast per read of up to 64 KiB. For example, a 200,000-byte
                // body sends at least 4. read returns -1 at the end of the stream.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // A copy is made for each broadcast, so the progress extras never land on the
                    // request.
                    broadcast(new Intent(intent)
                                    .putExtra("com.AlteNor.bestsongs.ainer.extra.PROGRESS_BYTES", progress)
                                    .putExtra("com.AlteNor.bestsongs.ainer.extra.TOTAL_BYTES", total),
                            "com.AlteNor.bestsongs.ainer.FileDownloader.broadcast.PROGRESS");
                }
            }
            broadcast(intent, "com.AlteNor.bestsongs.ainer.FileDownloader.broadcast.DOWNLOADED");
        } catch (IOException e) {
            // Removes a partly written file. A failure before the file was opened leaves nothing
            // to delete. The HTTP-status and content-type returns above do not reach this line.
            file.delete();
            broadcastError(intent, e.toString());
        }
    }

    private void broadcastError(Intent request, String message) {
        // ERROR_MESSAGE is added to a copy, so the request stays unchanged.
        broadcast(new Intent(request).putExtra("com.AlteNor.bestsongs.ainer.extra.ERROR_MESSAGE", message),
                "com.AlteNor.bestsongs.ainer.FileDownloader.broadcast.ERROR");
    }

    /**
     * Sends the extras of the request under the action.
     */
    private void broadcast(Intent request, String action) {
        // Receivers filtering on CATEGORY_DEFAULT need this category.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
