package com.TorbeRo;

import android.content.res.AssetFileDescriptor;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Reads an asset's ID3v2.3 or 2.4 tag: the text frames TPE1 (artist), TALB (album) and TYER or
 * TDRC (year). The result is null when the file has no such tag.
 */
final class AssetTagsTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

    private final MetadataCallback callback;

    AssetTagsTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        try {
            return readTag(new DataInputStream(new BufferedInputStream(files[0].createInputStream())));
        } catch (IOException e) {
            return null; // no tag, or unreadable
        } finally {
            try {
                files[0].close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }

    /** Reads the tag at the start of the stream; frame sizes are synchsafe in 2.4, plain in 2.3. */
    private static TrackMetadata readTag(DataInputStream in) throws IOException {
        byte[] header = new byte[10];
        in.readFully(header);
        int version = header[3];
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (version != 3 && version != 4)) {
            return null;
        }

        TrackMetadata metadata = new TrackMetadata();
        int remaining = synchsafe(header, 6);
        byte[] frameHeader = new byte[10];
        while (remaining >= 10) {
            in.readFully(frameHeader);
            remaining -= 10;
            if (frameHeader[0] == 0) {
                break; // padding
            }
            String id = new String(frameHeader, 0, 4, "ISO-8859-1");
            int size = version == 4 ? synchsafe(frameHeader, 4)
                    : (frameHeader[4] & 0xff) << 24 | (frameHeader[5] & 0xff) << 16
                            | (frameHeader[6] & 0xff) << 8 | frameHeader[7] & 0xff;
            if (size < 0 || size > remaining) {
                break;
            }
            byte[] data = new byte[size];
            in.readFully(data);
            remaining -= size;

            if (id.equals("TPE1")) {
                metadata.artist = text(data);
            } else if (id.equals("TALB")) {
                metadata.album = text(data);
            } else if (id.equals("TYER") || id.equals("TDRC")) {
                metadata.year = text(data);
            }
        }
        return metadata;
    }

    /** Four bytes of seven bits each. */
    private static int synchsafe(byte[] bytes, int offset) {
        return (bytes[offset] & 0x7f) << 21 | (bytes[offset + 1] & 0x7f) << 14
                | (bytes[offset + 2] & 0x7f) << 7 | bytes[offset + 3] & 0x7f;
    }

    /** A text frame's value: an encoding byte, then the text, trailing NULs stripped. */
    private static String text(byte[] data) {
        if (data.length == 0) {
            return "";
        }
        String charset;
        switch (data[0]) {
        case 1:
            charset = "UTF-16"; // with a byte order mark
            break;
        case 2:
            charset = "UTF-16BE";
            break;
        case 3:
            charset = "UTF-8";
            break;
        default:
            charset = "ISO-8859-1";
            break;
        }
        String text = new String(data, 1, data.length - 1, Charset.forName(charset));
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == 0) {
            end--;
        }
        return text.substring(0, end);
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadataLoaded(metadata);
    }
}
