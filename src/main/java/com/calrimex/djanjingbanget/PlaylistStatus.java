/*
 * Statuses for loading, expanding and saving: each runs, succeeds, or ends in error; loading and
 * expanding can be cancelled.
 */
package com.calrimex.djanjingbanget;

/**
 * Where a playlist manager's last request stands. The names are stored in SharedPreferences.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
