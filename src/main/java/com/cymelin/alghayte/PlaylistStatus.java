/*
 * Lists the states of loading, expanding and saving a playlist; because the names are stored,
 * renaming a constant makes older stored values fail valueOf.
 */
package com.cymelin.alghayte;

/**
 * Where a playlist manager is with its playlist. The names are stored in shared preferences and
 * sent as the STATUS extra, and read back with valueOf.
 */
public enum PlaylistStatus {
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
