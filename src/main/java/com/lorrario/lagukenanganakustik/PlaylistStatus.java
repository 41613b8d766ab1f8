package com.lorrario.lagukenanganakustik;

/**
 * What a PlaylistManager service last did with its playlist; the services keep it in their
 * preferences by name.
 */
public enum PlaylistStatus {
    /**
     * Saved by name, so renaming a constant loses stored values under the old name.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
