package com.selratia.sada_najran;

/**
 * Status of a playlist manager's last job; managers keep it in their preferences and send its
 * name in the STATUS extra of their broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Names are stored in preferences and sent in broadcasts, so renaming a value breaks both.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
