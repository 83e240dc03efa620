package com.midero.mohmad;

/**
 * Told each time the status of a cached URI changes.
 */
public interface StatusListener {
    /**
     * Receives the URI whose status changed and the status it has now.
     */
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
