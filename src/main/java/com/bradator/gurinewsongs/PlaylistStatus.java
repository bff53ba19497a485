/*
 * Names the loading, expanding and saving stages of a playlist manager's job, and the outcome of
 * each.
 */
package com.bradator.gurinewsongs;

/**
 * The state of a playlist manager's last job, kept in its preferences under "STATUS" by name.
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
