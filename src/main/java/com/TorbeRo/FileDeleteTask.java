/*
 * Deletes one file off the main thread and hands the outcome to a listener, which AsyncTask calls
 * back on the main thread. False means File.delete removed nothing.
 */
package com.TorbeRo;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and reports whether it went. */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteListener {
        void onResult(boolean result);
    }

    private final DeleteListener listener;

    FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onResult(result);
    }
}
