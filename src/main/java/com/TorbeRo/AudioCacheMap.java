package com.TorbeRo;

import java.io.Serializable;
import java.util.LinkedHashMap;

/** STUB (cache issue): the download cache's entries by URL. */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> implements Serializable {

    interface DeleteCallback {
        void delete(String key, String path, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    transient StatusListener statusListener;
    transient DeleteCallback deleteCallback;

    AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    final boolean contains(String url) { return false; }
    final boolean isCached(String url) { return false; }
    final CacheItem getItem(String url) { return CacheItem.empty(); }
    final CacheItem.State getState(String url) { return CacheItem.State.NONE; }
    final void setState(String url, CacheItem.State state) { }
    final void setComplete(String url, boolean complete) { }
    final void setSize(String url, int size) { }
    final void setSizeAndState(String url, int size, CacheItem.State state) { }
    final void setFilename(String url, String filename) { }
    final String getFilename(String url) { return ""; }
    final String getPath(String url) { return ""; }
    final String getDirectory() { return ""; }
    final String createFilename(String url) { return ""; }
    final void merge(AudioCacheMap other) { }
    final void setPlaybackPosition(String url, int position) { }
}
