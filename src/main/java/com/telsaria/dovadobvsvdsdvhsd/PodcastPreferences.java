package com.telsaria.dovadobvsvdsdvhsd;

import android.content.Context;

/** The podcast player's settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** Streaming is the only player type.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
