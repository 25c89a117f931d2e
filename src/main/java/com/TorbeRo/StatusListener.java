/*
 * A single callback that takes the cached item's URL and its new state.
 */
package com.TorbeRo;

/** Told of every change of a cached item's state. */
public interface StatusListener {
    void statusChanged(String url, CacheItem.State state);
}
