package com.TorbeRo;

import android.app.IntentService;
import android.content.Intent;

/** STUB: not written yet. */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
