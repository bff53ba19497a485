/*
 * Always answers STREAM, whatever the context holds; the context argument is not read.
 */
package com.bradator.gurinewsongs;

import android.content.Context;

/**
 * The player the user prefers; streaming is the only one.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType( Context context ) {
        return PlayerType.STREAM;
    }
}
