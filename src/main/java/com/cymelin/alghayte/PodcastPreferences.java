/*
 * Supplies the podcast player's settings; the player type is always STREAM, whatever the context.
 */
package com.cymelin.alghayte;

import android.content.Context;

/**
 * The podcast player's settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** STREAM is the only player type there is. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
