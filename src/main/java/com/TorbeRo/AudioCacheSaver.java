package com.TorbeRo;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app's files with Java serialization,
 * and reports SAVED or ERROR as a local broadcast. It is started with startForegroundService, so
 * every start puts it in the foreground until it ends.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a foreground cache job, on the "audio_cache" channel that
     * AudioCacheService creates.
     */
    @NonNull
    static Notification createNotification(@NonNull Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /** Writes the map under this name in the app's files; false when it could not. */
    static boolean write(@NonNull Context context, @NonNull String filename, @NonNull AudioCacheMap cache) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                // the map's own methods lock on it, so it can't change while it is written
                synchronized (cache) {
                    out.writeObject(cache);
                }
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.TorbeRo.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        boolean saved = cache != null && write(this, filename, cache);

        Intent result = new Intent(saved ? "com.TorbeRo.AudioCacheSaver.broadcast.SAVED"
                : "com.TorbeRo.AudioCacheSaver.broadcast.ERROR");
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtra("com.TorbeRo.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
