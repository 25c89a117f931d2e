package com.TorbeRo;

import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The download cache's entries by URL, in access order. Past its size the least recently used
 * entry is pushed out and its file deleted. The map is saved with Java serialization, so the
 * listeners are transient and set again by whoever loads it. Its own methods are synchronized,
 * because CacheSyncTask and the updater use it off the main thread.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Told of the file of an entry that was pushed out, and whether it is gone. */
    interface DeleteCallback {
        void delete(@Nullable String key, @Nullable String path, boolean result);
    }

    /** Stands for "no cache"; nothing is put into it. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Most entries kept. */
    private final int maxSize;

    transient StatusListener statusListener;
    transient DeleteCallback deleteCallback;

    AudioCacheMap(int size, @Nullable DeleteCallback deleteCallback) {
        super(16, 0.75f, true);
        this.maxSize = size;
        this.deleteCallback = deleteCallback;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if (size() <= maxSize) {
            return false;
        }
        String path = getPath(eldest.getValue());
        File file = new File(path);
        // An entry with no file on disk counts as deleted.
        boolean result = !file.exists() || file.delete();
        if (deleteCallback != null) {
            deleteCallback.delete(eldest.getKey(), path, result);
        }
        return true;
    }

    // the entry of a URL, created when absent; null for no URL
    @Nullable
    private CacheItem entry(@Nullable String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        CacheItem item = get(url);
        if (item == null) {
            item = CacheItem.empty();
            put(url, item);
        }
        return item;
    }

    private void notifyStatus(@NonNull String url, @NonNull CacheItem.State state) {
        if (statusListener != null) {
            statusListener.statusChanged(url, state);
        }
    }

    final synchronized boolean contains(@Nullable String url) {
        return containsKey(url);
    }

    /** True when the URL's download is complete. */
    final synchronized boolean isCached(@Nullable String url) {
        CacheItem item = get(url);
        return item != null && item.complete;
    }

    @NonNull
    final synchronized CacheItem getItem(@Nullable String url) {
        CacheItem item = get(url);
        return item != null ? item : CacheItem.empty();
    }

    @NonNull
    final synchronized CacheItem.State getState(@Nullable String url) {
        return getItem(url).state;
    }

    final synchronized void setState(@Nullable String url, @NonNull CacheItem.State state) {
        CacheItem item = entry(url);
        if (item != null) {
            item.state = state;
            notifyStatus(url, state);
        }
    }

    /**
     * The listener hears of this too, with the item's state, so a change made only here (as
     * CacheSyncTask makes for a missing file) counts as unsaved in the service.
     */
    final synchronized void setComplete(@Nullable String url, boolean complete) {
        CacheItem item = entry(url);
        if (item != null) {
            item.complete = complete;
            notifyStatus(url, item.state);
        }
    }

    final synchronized void setSize(@Nullable String url, int size) {
        CacheItem item = entry(url);
        if (item != null) {
            item.size = size;
        }
    }

    final synchronized void setSizeAndState(@Nullable String url, int size, @NonNull CacheItem.State state) {
        CacheItem item = entry(url);
        if (item != null) {
            item.size = size;
            item.state = state;
            notifyStatus(url, state);
        }
    }

    final synchronized void setPlaybackPosition(@Nullable String url, int position) {
        CacheItem item = entry(url);
        if (item != null) {
            item.playbackPosition = position;
        }
    }

    final synchronized void setFilename(@Nullable String url, @Nullable String filename) {
        CacheItem item = entry(url);
        if (item != null) {
            item.fileName = filename != null ? filename : "";
        }
    }

    @NonNull
    final synchronized String getFilename(@Nullable String url) {
        return getItem(url).fileName;
    }

    /** The directory plus the entry's file name; "" when the URL has no file. */
    @NonNull
    final synchronized String getPath(@Nullable String url) {
        return getPath(get(url));
    }

    @NonNull
    private String getPath(@Nullable CacheItem item) {
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    /** This app's folder for downloaded tracks on external storage. */
    @NonNull
    final String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.TorbeRo/files/audio_cache").getPath();
    }

    /** A new unique file name with the extension of the URL's file, e.g. ".mp3". */
    @NonNull
    final String createFilename(@Nullable String url) {
        String extension = "";
        String name = url != null ? Uri.parse(url).getLastPathSegment() : null;
        if (name != null) {
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                extension = name.substring(dot);
            }
        }
        return UUID.randomUUID().toString() + extension;
    }

    /** Adds the other map's entries that this map lacks. */
    final synchronized void merge(@NonNull AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.entrySet()) {
                if (!containsKey(entry.getKey())) {
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
