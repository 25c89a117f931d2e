package com.TorbeRo;

import android.app.IntentService;
import android.content.Intent;

/** STUB: not written yet. */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
