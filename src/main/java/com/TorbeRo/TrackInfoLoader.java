/*
 * Only a holder for the Callback interface; ShoutcastInfoTask calls it from onPostExecute, and
 * ShoutcastInfoCallback implements it for the activity.
 */
package com.TorbeRo;

/** Holds the callback of the live-stream lookup (ShoutcastInfoTask). */
final class TrackInfoLoader {

    /** Told on the UI thread of a station's status; a failure is told first, then empty info. */
    interface Callback {
        void onTrackInfoLoaded(ShoutcastInfo trackInfo);

        /**
         * html is the page text, or null when there is none. code is -1 when the page can't be
         * fetched or read, -2 when the status is not 200, -3 when the page is not a status line.
         */
        void onLoadFailed(String html, int code);
    }
}
