package com.valvotia.btsfullalbum;

/**
 * How the player reaches a remote track. Sent to AudioService as the ordinal in the PLAYER_TYPE
 * extra (0 is STREAM) and kept in the app's preferences (see PodcastPreferences).
 */
public enum PlayerType {
    /** Plays the track from its URL, or from the copy AudioCacheService holds for it. */
    STREAM
}
