/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * asset folder and ringtone type from extras, and copy writes the bytes to a file named after the
 * track. A MediaStore row with the flag for that type is then inserted, and its uri becomes the
 * default. An IOException at any step, or a failed insert, ends the request with an ERROR
 * broadcast instead.
 */
package com.TorbeRo;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The track's bytes (from
 * assets, the download cache or the web) are copied into the matching public folder of external
 * storage, added to the MediaStore and made the default sound of that type. The outcome is
 * reported as a local broadcast with the DEFAULT category: RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.TorbeRo.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.TorbeRo.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra means TYPE_RINGTONE, which also chooses the Ringtones folder and
        // the IS_RINGTONE flag.
        int type = intent.getIntExtra("com.TorbeRo.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            String name = AudioItem.getTrackName(item.uri);
            File directory = Environment.getExternalStoragePublicDirectory(getDirectoryForType(type));
            // The result of mkdirs is ignored; if the folder can't be made, the FileOutputStream
            // in copy throws and the error is broadcast.
            directory.mkdirs();
            // The file keeps the track's name, so setting the same track again overwrites the
            // earlier copy.
            File file = new File(directory, name);
            copy(item, folder, file);

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
            // At most one of the three flags is true, the one equal to type; a type matching none
            // of them sets no flag, though its file still goes to Ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // A null uri from insert means no row was added; the copied file stays in its folder.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            if (uri == null) {
                broadcastError("Unable to add " + name + " to the media store");
                return;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcastRingtoneSet(type, uri);
        } catch (IOException e) {
            // Some IOExceptions carry no message, so toString is sent instead to keep the extra
            // non-null.
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** Copies the track from assets, else from the download cache when complete there, else from the web. */
    private void copy(@NonNull AudioItem item, @Nullable String folder, @NonNull File target) throws IOException {
        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            // Asset tracks live under the playlist folder when one is set.
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(path);
        } else {
            File cached = getCachedFile(item.uri);
            if (cached != null) {
                in = new FileInputStream(cached);
            } else {
                // The connection is kept so the finally block can disconnect it; it stays null for
                // assets and cached files.
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                in = connection.getInputStream();
            }
        }
        // The nested finally blocks close the output, then the input, and then disconnect, even
        // when opening the target, reading or writing throws. The exception still reaches
        // onHandleIntent.
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Each chunk writes only the count bytes just read, never stale bytes left in the
                // buffer.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Returns the shared cache's complete file of the URL, or null when it has none. */
    @Nullable
    private static File getCachedFile(@NonNull String url) {
        // getCache can return null, as the check shows. In that case, or when the URL isn't cached
        // or its file is gone, the track comes from the web.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isCached(url)) {
            File file = new File(cache.getPath(url));
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    @NonNull
    private static String getDirectoryForType(int type) {
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** The MIME type of the file name's extension, audio/mpeg when it is unknown. */
    @NonNull
    private static String getMimeType(@NonNull String name) {
        // getFileExtensionFromUrl takes the text after the last dot. For example, Song.MP3 gives
        // MP3, which is lowercased to mp3 so the map finds audio/mpeg.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase());
        return mimeType != null ? mimeType : "audio/mpeg";
    }

    private void broadcastRingtoneSet(int type, @NonNull Uri uri) {
        Intent intent = new Intent();
        intent.setAction("com.TorbeRo.SetRingtoneService.RINGTONE_SET");
        // A receiver's intent filter must include the DEFAULT category to match this broadcast.
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.TorbeRo.SetRingtoneService.RINGTONE_TYPE", type);
        intent.putExtra("com.TorbeRo.SetRingtoneService.RINGTONE_URI", uri);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(@NonNull String message) {
        Intent intent = new Intent();
        intent.setAction("com.TorbeRo.SetRingtoneService.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.TorbeRo.SetRingtoneService.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
