package com.TorbeRo;

import android.app.IntentService;
import android.content.Intent;

/** STUB: not written yet. */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
