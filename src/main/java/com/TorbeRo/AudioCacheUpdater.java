package com.TorbeRo;

import android.app.IntentService;
import android.content.Intent;

/** STUB: not written yet. */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
