package com.TorbeRo;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache that is not the service's current one: SET_DOWNLOADED
 * marks the entry KEY (the URL) complete and DOWNLOADED in the cache AUDIO_CACHE_FILENAME (the
 * registered map, else the one saved under that name), saves that cache, and reports SAVED or
 * ERROR as a local broadcast. Started with startForegroundService, like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.TorbeRo.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.TorbeRo.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.TorbeRo.extra.KEY");
        String path = intent.getStringExtra("com.TorbeRo.extra.PATH");

        boolean saved = false;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = AudioCacheLoader.read(this, filename);
            }
            cache.setComplete(key, true);
            cache.setState(key, CacheItem.State.DOWNLOADED);
            saved = AudioCacheSaver.write(this, filename, cache);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // no cache of that name could be read
        }

        Intent result = new Intent(saved ? "com.TorbeRo.AudioCacheUpdater.broadcast.SAVED"
                : "com.TorbeRo.AudioCacheUpdater.broadcast.ERROR");
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtra("com.TorbeRo.extra.KEY", key);
        result.putExtra("com.TorbeRo.extra.PATH", path);
        result.putExtra("com.TorbeRo.extra.AUTOPLAY", intent.getBooleanExtra("com.TorbeRo.extra.AUTOPLAY", false));
        result.putExtra("com.TorbeRo.extra.AUTOPLAY_INTENT",
                (PendingIntent) intent.getParcelableExtra("com.TorbeRo.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
