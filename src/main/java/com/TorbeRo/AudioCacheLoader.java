package com.TorbeRo;

import android.app.IntentService;
import android.content.Intent;

/** STUB: not written yet. */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
