/*
 * Names the states a PlaylistManager moves through while it loads, expands and saves a playlist;
 * each stage ends in done, error or cancelled.
 */
package com.valvotia.btsfullalbum;

/**
 * The state of a PlaylistManager, kept in its SharedPreferences under "STATUS" by name.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	/** Loaded, and not older than the max age asked for. */
	FRESH,
	/** Saved longer ago than the max age asked for (or in the future): not loaded. */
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
