/*
 * Each phase a manager goes through (loading, expanding, saving) has an in-progress value and
 * outcome values, beside UNKNOWN, FRESH, STALE and NOT_FOUND.
 */
package com.ixdelin.djmengharapkanmump3;

/**
 * Status of a playlist manager. Its name is persisted under "STATUS" in the manager's preferences
 * and sent as the manager's STATUS extra, so renaming a constant breaks stored values.
 */
public enum LoadStatus {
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
