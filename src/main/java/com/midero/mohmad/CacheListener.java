package com.midero.mohmad;

/**
 * Sets the state of a cached URI.
 */
public interface CacheListener {
    void setItemProgress(String fromUri, int progress);

    void setItemStatusWithProgress(String fromUri, int progress, CacheItem.Status status);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemMerged(String fromUri, boolean merged);
}
