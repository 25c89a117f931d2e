/*
 * Adds no behaviour to AsyncTask. Subclasses implement doInBackground and onPostExecute, and
 * ShoutcastInfoTask and StreamTagsTask each report through their own interface, Callback or
 * Listener.
 */
package com.TorbeRo;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups. The lookup runs off the UI thread; its result reaches the
 * callback in onPostExecute, on the UI thread. After cancel(true) AsyncTask calls onCancelled
 * instead, so a cancelled lookup never reports.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Told of a stream's info, or of ShoutcastInfo.empty() when there is none. */
    interface Listener {
        void onTrackInfo(ShoutcastInfo trackInfo);
    }
}
