/*
 * Holds one download-cache entry as plain public fields that callers read and set directly. It is
 * Serializable with a fixed serialVersionUID, so these fields make up its stored form.
 */
package com.TorbeRo;

import java.io.Serializable;

/** One entry of the download cache: its file, whether it is complete, its state and size. */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public String fileName = "";
    public boolean complete;
    public State state = State.NONE;
    public int size;
    public int playbackPosition;

    /** A new item with no file. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
