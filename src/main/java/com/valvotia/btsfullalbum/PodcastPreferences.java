/*
 * Turns the stored player_type string back into a PlayerType and falls back to STREAM instead of
 * failing on a missing or unknown value.
 */
package com.valvotia.btsfullalbum;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the app's default preferences.
 */
public final class PodcastPreferences {
    /** Preference key holding a PlayerType name. */
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored player type; STREAM when none is stored or the stored name is unknown.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            // valueOf throws IllegalArgumentException for a name that no PlayerType constant has.
            // That case falls back to STREAM, just like a missing key.
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
