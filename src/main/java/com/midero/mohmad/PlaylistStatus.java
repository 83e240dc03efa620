package com.midero.mohmad;

/**
 * Where the playlist service is with the shared playlist; stored by name so that other
 * components can read it.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant leaves values already stored unreadable.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
