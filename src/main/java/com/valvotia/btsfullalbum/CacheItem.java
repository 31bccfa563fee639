/*
 * A mutable per-track record whose public fields callers read and set directly: the cache state,
 * the download path, a completion flag and a progress value; empty() gives the defaults NONE, "" ,
 * false and 0.
 */
package com.valvotia.btsfullalbum;

/**
 * One track's entry in an AudioCacheMap: its cache state, the local file it is downloaded to and
 * the playback progress kept for it.
 */
public class CacheItem {

    /** Where a track stands in the cache and in the player. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** Path of the downloaded file, "" until a download is started. */
    public String filePath = "";
    /** True once the file is complete on disk. */
    public boolean downloaded;
    public int progress;

    /** A new item that is in no cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
