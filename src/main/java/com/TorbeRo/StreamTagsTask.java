/*
 * Sends one request asking for inline metadata and reads the headers before touching the body. At
 * most icy-metaint bytes plus one metadata block are read. Every failure, including a bad number
 * in a header, ends in the empty info, and onPostExecute hands the result to the listener either
 * way.
 */
package com.TorbeRo;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a web track's ICY tags: the bitrate from icy-br and, past icy-metaint audio bytes, the
 * StreamTitle of the first metadata block. A server that sends no icy- headers, or an error,
 * gives ShoutcastInfo.empty().
 */
final class StreamTagsTask extends TrackInfoTask<String, ShoutcastInfo> {

    private final TrackInfoTask.Listener listener;

    StreamTagsTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uris[0]).openConnection();
            // ICY servers send icy-metaint and the inline metadata blocks only when the request
            // carries this header.
            connection.setRequestProperty("Icy-MetaData", "1");
            // a silent server must not hold the serial AsyncTask queue: cancel(true) can't stop a read
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A 200 reply with no icy- header counts as having no stream info, and its body is
            // never read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || !hasIcyHeaders(connection)) {
                return ShoutcastInfo.empty();
            }

            ShoutcastInfo info = new ShoutcastInfo();
            // Any reply with ICY headers counts as online (1), even when no title is found.
            info.status = 1;
            String bitrate = connection.getHeaderField("icy-br");
            if (bitrate != null) {
                info.bitrate = Integer.parseInt(bitrate.trim());
            }

            // Only the first metadata block is read: the stream itself never ends.
            String metaint = connection.getHeaderField("icy-metaint");
            if (metaint != null) {
                int audioBytes = Integer.parseInt(metaint.trim());
                DataInputStream in = new DataInputStream(connection.getInputStream());
                // A short skip is treated as the stream ending, which turns into the empty info.
                if (in.skipBytes(audioBytes) < audioBytes) {
                    throw new EOFException();
                }
                // the length byte counts 16-byte units: StreamTitle='...'; padded with NULs
                byte[] block = new byte[in.readUnsignedByte() * 16];
                in.readFully(block);
                String metadata = new String(block, "UTF-8");
                int start = metadata.indexOf("StreamTitle='");
                if (start >= 0) {
                    start += "StreamTitle='".length();
                    int end = metadata.indexOf("';", start);
                    // Without a closing '; the title takes the rest of the block, padding
                    // included.
                    info.songTitle = metadata.substring(start, end >= 0 ? end : metadata.length());
                }
            }
            return info;
        } catch (IOException | NumberFormatException e) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean hasIcyHeaders(HttpURLConnection connection) {
        for (String name : connection.getHeaderFields().keySet()) {
            // Names are compared in lower case because HTTP header names are case-insensitive; the
            // status line comes back under a null key, hence the null check.
            if (name != null && name.toLowerCase(Locale.US).startsWith("icy-")) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onTrackInfo(info);
    }
}
