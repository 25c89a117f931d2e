package com.TorbeRo;

import android.os.AsyncTask;

/** STUB (track-info issue): base of the track-info lookups. */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    interface Listener {
        void onTrackInfo(ShoutcastInfo trackInfo);
    }
}
