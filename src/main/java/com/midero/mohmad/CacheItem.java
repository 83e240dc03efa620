package com.midero.mohmad;

/**
 * One audio file tracked by an AudioCacheMap: where it is stored, how far its download got and
 * whether the file has been merged into the cache.
 */
public class CacheItem {

    public enum Status {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    public String path = "";
    public int progress;
    public Status status = Status.READY;
    public boolean merged;

    /**
     * The answer for a URI that no map tracks.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.progress = progress;
        item.status = status;
        item.merged = merged;
        return item;
    }
}
