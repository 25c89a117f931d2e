package com.TorbeRo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a saved AudioCacheMap from the app's files, registers it with AudioCacheService under
 * its file name, and reports LOADED, FILE_NOT_FOUND or ERROR as a local broadcast.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads the map saved under this name in the app's files. */
    @NonNull
    static AudioCacheMap read(@NonNull Context context, @NonNull String filename) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            return (AudioCacheMap) in.readObject();
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.TorbeRo.extra.FILENAME");
        String action = "com.TorbeRo.AudioCacheLoader.broadcast.ERROR";
        if (filename == null || filename.length() == 0 || AudioCacheService.isNotFound(this, filename)) {
            // a name flagged after its merge is gone, even if a file of that name came back
            action = "com.TorbeRo.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(filename, read(this, filename));
                action = "com.TorbeRo.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                action = "com.TorbeRo.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                // a damaged or foreign file is reported as ERROR
            }
        }

        Intent result = new Intent(action);
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtra("com.TorbeRo.extra.FILENAME", filename);
        result.putExtra("com.TorbeRo.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.TorbeRo.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
