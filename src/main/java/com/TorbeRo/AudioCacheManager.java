package com.TorbeRo;

/** What keeps the download cache. */
public interface AudioCacheManager {
}
