/*
 * Request states grouped by phase (loading, expanding, saving), each followed by its outcomes,
 * with UNKNOWN standing apart.
 */
package com.mivorio.dev614192.app679668;

/**
 * State of a playlist manager's last request, stored by name in its preferences (key STATUS):
 * never rename a constant.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
