/*
 * Records games in the games_to_track SharedPreferences file, with each game's details string as
 * the key.
 */
package de.miralor.applike.utils;

import android.content.Context;

public final class DeviceUtils {
    public static final String GAMES_TO_TRACK = "games_to_track";

    private DeviceUtils() {
    }

    /**
     * Adds the game's details to the games to track, kept in the app's SharedPreferences with the
     * flag as its value.
     */
    public static void insertGameToTrack(Context context, String appDetails, boolean track) {
        // apply() writes in the background, and a second call with the same details overwrites the
        // earlier flag.
        context.getSharedPreferences(GAMES_TO_TRACK, Context.MODE_PRIVATE).edit().putBoolean(appDetails, track).apply();
    }
}
