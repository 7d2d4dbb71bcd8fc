package com.AlteNor.bestsongs.ainer;

/**
 * The state of the playlist manager's last request, stored for other components to read.
 */
public enum PlaylistStatus {
    /**
     * The value before any request has stored a state.
     */
    UNKNOWN,
    /**
     * Grouped by request: loading, expanding, saving; saving has no cancelled state.
     */
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
