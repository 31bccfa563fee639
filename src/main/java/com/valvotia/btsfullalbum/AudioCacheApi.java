/*
 * Listener contract for cache state changes; AudioCacheMap.setStatus calls it with a track uri,
 * and only when the state really changes.
 */
package com.valvotia.btsfullalbum;

/**
 * The cache API that AudioCacheService offers its bound clients.
 */
public interface AudioCacheApi {

    /** Told of each change of a cached item's state. */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState state);
    }
}
