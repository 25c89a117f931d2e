/*
 * Runs file downloads one at a time on the IntentService worker thread, while cancel requests are
 * recorded as soon as they arrive. onStartCommand stores each CANCEL's time in cancelTimes.
 * onHandleIntent checks that map before it starts and again between chunks, so a cancel both skips
 * a queued download and stops a running one. Every outcome, progress included, goes out as a local
 * broadcast built by reply, and listeners tell which request it concerns from the echoed extras.
 */
package com.TorbeRo;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, through a temporary file that is renamed when the download is
 * complete. Each step is reported as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED, ERROR) that echoes the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY
 * and AUTOPLAY_INTENT.
 */
public class FileDownloader extends IntentService {

    /** PROGRESS is sent at most this often, in ms. */
    private static final long PROGRESS_INTERVAL = 500;

    /** URL to the TIMESTAMP of its latest CANCEL; downloads requested up to then are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onHandleIntent runs intents serially: queued behind the
        // download it cancels, it would act too late. The intent is still queued by super, where
        // it does nothing.
        if (intent != null && "com.TorbeRo.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String url = intent.getStringExtra("com.TorbeRo.extra.FROM_URI");
            if (url != null) {
                // A CANCEL without TIMESTAMP counts from its arrival, so every download of this
                // URL requested up to now is cancelled. A later cancel for the same URL overwrites
                // the earlier time.
                cancelTimes.put(url, intent.getLongExtra("com.TorbeRo.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request is cancelled when it was made no later than the latest cancel of its URL. For
     * example, with a cancel at 1500, a request stamped 1000 is cancelled, but a new one stamped
     * 2000 for the same URL proceeds, so entries never need clearing.
     */
    private boolean isCancelled(@NonNull String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        return cancelTime != null && timestamp <= cancelTime;
    }

    // a broadcast of this action that echoes the request's extras
    @NonNull
    private Intent reply(@NonNull Intent request, @NonNull String action) {
        Intent intent = new Intent("com.TorbeRo.FileDownloader.broadcast." + action);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.TorbeRo.extra.FROM_URI", request.getStringExtra("com.TorbeRo.extra.FROM_URI"));
        intent.putExtra("com.TorbeRo.extra.TO_PATH", request.getStringExtra("com.TorbeRo.extra.TO_PATH"));
        intent.putExtra("com.TorbeRo.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.TorbeRo.extra.AUDIO_CACHE_FILENAME"));
        // AUTOPLAY is always echoed, as false when the request had none.
        intent.putExtra("com.TorbeRo.extra.AUTOPLAY", request.getBooleanExtra("com.TorbeRo.extra.AUTOPLAY", false));
        intent.putExtra("com.TorbeRo.extra.AUTOPLAY_INTENT",
                (PendingIntent) request.getParcelableExtra("com.TorbeRo.extra.AUTOPLAY_INTENT"));
        return intent;
    }

    private void send(@NonNull Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(@NonNull Intent request, @NonNull String message) {
        send(reply(request, "ERROR").putExtra("com.TorbeRo.extra.ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("com.TorbeRo.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.TorbeRo.extra.TO_PATH");
        // CANCEL has already done its work in onStartCommand
        if (intent.getAction() != null || url == null || toPath == null) {
            return;
        }
        // An unstamped request is stamped when it is handled. An unstamped CANCEL that came in
        // while it waited in the queue therefore doesn't stop it; only one recorded from now on
        // does.
        long timestamp = intent.getLongExtra("com.TorbeRo.extra.TIMESTAMP", System.currentTimeMillis());
        if (isCancelled(url, timestamp)) {
            send(reply(intent, "CANCELLED"));
            return;
        }
        send(reply(intent, "DOWNLOADING"));

        // Bytes go to toPath.tmp, and only a finished download is renamed onto toPath, so a
        // partial, refused or cancelled download never appears at toPath.
        File tempFile = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The Accept header has to be set before getInputStream sends the request.
            String accept = intent.getStringExtra("com.TorbeRo.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            InputStream in = connection.getInputStream();

            // The type's parameters, as in "text/html; charset=UTF-8", don't count.
            String type = connection.getContentType();
            // For example "Audio/MPEG; charset=x" becomes "audio/mpeg".
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.TorbeRo.extra.UNACCEPTABLE_MIME_TYPES");
            // contains compares exact strings, so the list must hold lower-case types without
            // parameters for a match.
            if (unacceptable != null && unacceptable.contains(type)) {
                sendError(intent, "Refused " + url + ": its type is " + type);
                return;
            }

            // getContentLength is -1 when the length is unknown, so TOTAL_BYTES is then 0, and
            // listeners have to read 0 as unknown.
            long totalBytes = Math.max(0, connection.getContentLength());
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always send PROGRESS. After that, chunks
            // arriving at t, t+200 and t+600 ms report only at t and t+600.
            long lastProgressTime = 0;
            boolean cancelled = false;
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // a CANCEL that came in meanwhile is noticed between chunks
                    if (isCancelled(url, timestamp)) {
                        // The chunk just read is dropped, not written.
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = now;
                        send(reply(intent, "PROGRESS")
                                .putExtra("com.TorbeRo.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.TorbeRo.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            } finally {
                // The stream is closed before the rename or the delete below, so the temporary
                // file is fully written and no longer open either way.
                out.close();
            }
            // A cancel removes the partial file and reports CANCELLED, not ERROR.
            if (cancelled) {
                tempFile.delete();
                send(reply(intent, "CANCELLED"));
                return;
            }

            File file = new File(toPath);
            // renameTo reports failure by returning false rather than throwing, so the result is
            // checked here and turned into an ERROR.
            if (!tempFile.renameTo(file)) {
                tempFile.delete();
                sendError(intent, "Unable to write " + toPath);
                return;
            }
            send(reply(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // Connection, read and write failures all end here. The partial file is removed, and
            // the message names the URL and the exception.
            tempFile.delete();
            sendError(intent, url + ": " + e);
        } finally {
            // This runs on every path, the refused-type and cancel returns included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
