/*
 * Holds the player settings; the player type is always STREAM and the context is unused.
 */
package com.TorbeRo;

import android.content.Context;

/** The player settings. */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** Tracks are played as streams. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
