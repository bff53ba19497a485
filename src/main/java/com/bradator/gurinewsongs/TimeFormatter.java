/*
 * Formats a millisecond time as m:ss, or as h:mm:ss from 3600 seconds on, e.g. 3,725,900 ms gives
 * 1:02:05; negative input shows 0:00.
 */
package com.bradator.gurinewsongs;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format( int millis ) {
        final int seconds = Math.max( millis, 0 ) / 1000;
        return seconds >= 3600
                ? String.format( Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60 )
                : String.format( Locale.US, "%d:%02d", seconds / 60, seconds % 60 );
    }
}
