/*
 * Fetches the status page in doInBackground, then splits the body text into at most seven fields
 * and reads the first six as integers. Any failure goes through fail, which stores the page and
 * code in fields and returns the shared empty info. onPostExecute then reports the failure before
 * the info, so the callback always gets onTrackInfoLoaded. failureCode stays 0 on success, so 0
 * can't serve as a failure code.
 */
package com.TorbeRo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream's station status on its SHOUTcast v1 status page, /7.html on the
 * stream's host and port. The page's line is
 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE; the song title is all after the sixth comma.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    /** The status line is the text between <body> and </body>. */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final TrackInfoLoader.Callback callback;
    /** Set in the background when the lookup fails: the page text (or null) and the failure code. */
    private String failedHtml;
    private int failureCode;

    ShoutcastInfoTask(TrackInfoLoader.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        String html;
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            // Keeps the stream's host and port but replaces its path; a URL without a port gives
            // -1, which URL treats as the default port, 80.
            connection = (HttpURLConnection) new URL("http", stream.getHost(), stream.getPort(), "/7.html")
                    .openConnection();
            // a silent server must not hold the serial AsyncTask queue: cancel(true) can't stop a read
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 reply is not read, so the -2 failure carries no page.
                return fail(null, -2);
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                page.write(buffer, 0, n);
            }
            html = page.toString("UTF-8");
        } catch (IOException e) {
            // Also covers a malformed stream URL, since MalformedURLException is an IOException.
            return fail(null, -1);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        Matcher body = BODY.matcher(html);
        // The limit of 7 keeps commas inside the song title: 12,1,40,100,30,128,A, B gives the
        // title "A, B".
        String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
        if (fields.length < 7) {
            return fail(html, -3);
        }

        ShoutcastInfo info = new ShoutcastInfo();
        try {
            // trim drops surrounding whitespace, so " 128\n" still parses; any field that isn't a
            // number rejects the whole line as -3.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return fail(html, -3);
        }
        // The title is not trimmed and may be empty.
        info.songTitle = fields[6];
        return info;
    }

    /** Keeps the failure for onPostExecute and gives the empty info. */
    private ShoutcastInfo fail(String html, int code) {
        failedHtml = html;
        failureCode = code;
        return ShoutcastInfo.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (failureCode != 0) {
            callback.onLoadFailed(failedHtml, failureCode);
        }
        callback.onTrackInfoLoaded(info);
    }
}
