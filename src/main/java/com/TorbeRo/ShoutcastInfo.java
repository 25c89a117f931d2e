/*
 * A plain holder filled field by field by ShoutcastInfoTask and StreamTagsTask; fields left unset
 * stay 0 or null.
 */
package com.TorbeRo;

/** A station's status, as its SHOUTcast status page or its stream headers tell it. */
final class ShoutcastInfo {

    /** The one instance that stands for "no info"; the screen compares by identity. */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 1 when the station is online, 0 when it is not. */
    int status;
    /**
     * Listener counts as the status page gives them; StreamTagsTask leaves all four at 0.
     */
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbit/s. */
    int bitrate;
    String songTitle;

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title now playing, "" when unknown. */
    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
