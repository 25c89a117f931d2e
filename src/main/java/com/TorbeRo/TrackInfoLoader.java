package com.TorbeRo;

/** STUB (track-info issue): the live lookup's callback. */
final class TrackInfoLoader {

    interface Callback {
        void onTrackInfoLoaded(ShoutcastInfo trackInfo);

        void onLoadFailed(String html, int code);
    }
}
