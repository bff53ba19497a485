/*
 * Plain mutable fields filled from a stream server's status page; empty() returns one shared
 * instance, with every counter 0 and title "", that stands for no statistics.
 */
package com.bradator.gurinewsongs;

/**
 * A live stream's statistics, as its server's status page gives them.
 */
public class StreamStats {

    private static final StreamStats EMPTY = new StreamStats();

    /** 1 while the stream's source is on air, 0 otherwise. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    /**
     * Package-private so the parsing code can set it; readers go through getTitle.
     */
    String title = "";

    /**
     * @return the one instance that stands for "no statistics"
     */
    public static StreamStats empty() {
        return EMPTY;
    }

    /**
     * @return the title of what the stream is playing, "" when unknown
     */
    public String getTitle() {
        return title;
    }
}
