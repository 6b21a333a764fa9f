/*
 * Names the states of playlist loading, expanding and saving, including their error, cancel, stale
 * and not-found outcomes.
 */
package com.lanmerix.jonymp3.maybika;

/**
 * The status of {@link Audio519660_PlaylistManager}'s work.
 */
enum PlaylistStatus {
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
