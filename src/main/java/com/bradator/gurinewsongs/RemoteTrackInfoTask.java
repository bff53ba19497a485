/*
 * Fetches a stream server's /7.html page on a worker, strips its markup and parses its seven
 * comma-separated fields into StreamStats. doInBackground records the stream URI and an error code
 * in fields that onPostExecute then reads on the main thread, where AsyncTask makes them visible.
 * A null result always means failure, reported as onError followed by onResult with empty
 * statistics.
 */
package com.bradator.gurinewsongs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its server's status page, /7.html on the stream's host:
 * one comma-separated line of current listeners, status, peak listeners, max listeners, unique
 * listeners, bitrate and song title. Answers its ResultListener on the main thread: onResult with
 * the statistics, or onError and then onResult with StreamStats.empty() when they can't be had.
 */
public class RemoteTrackInfoTask extends MetadataTask<String, StreamStats> {

    /** The server could not be reached. */
    static final int ERROR_UNREACHABLE = -1;
    /** The server answered with an HTTP error, which may pass. */
    static final int ERROR_HTTP = -2;
    /** The server's page holds no statistics. */
    static final int ERROR_NO_STATS = -3;

    public interface ResultListener {
        void onResult( StreamStats stats );

        /**
         * @param uri  the stream whose statistics could not be had
         * @param code ERROR_UNREACHABLE, ERROR_HTTP or ERROR_NO_STATS
         */
        void onError( String uri, int code );
    }

    private final ResultListener resultListener;
    /**
     * Set on the worker and read in onPostExecute for onError.
     */
    private String uri;
    /**
     * 0 after a parse succeeds, otherwise one of the ERROR_ codes.
     */
    private int error;

    public RemoteTrackInfoTask( ResultListener resultListener ) {
        this.resultListener = resultListener;
    }

    @Override
    protected StreamStats doInBackground( String... uris ) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL( new URL( uri ), "/7.html" ).openConnection();
            if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
                error = ERROR_HTTP;
                return null;
            }
            final StringBuilder text = new StringBuilder();
            final BufferedReader reader = new BufferedReader( new InputStreamReader( connection.getInputStream(), "UTF-8" ) );
            // Lines are joined with no separator, so a line break inside the page runs its two
            // halves together.
            for ( String line; ( line = reader.readLine() ) != null; ) {
                text.append( line );
            }
            // Example: "<html><body>5,1,10,100,4,128,Song, Live</body></html>" becomes
            // "5,1,10,100,4,128,Song, Live".
            final StreamStats stats = parse( text.toString().replaceAll( "<[^>]*>", "" ).trim() );
            error = stats == null ? ERROR_NO_STATS : 0;
            return stats;
        } catch ( IOException e ) {
            // A malformed URL, a failed connection and a failed read all count as unreachable.
            error = ERROR_UNREACHABLE;
            return null;
        } finally {
            if ( connection != null ) {
                connection.disconnect();
            }
        }
    }

    private static StreamStats parse( String line ) {
        // The limit of 7 keeps any commas in the title: the example above gives the title "Song,
        // Live".
        final String[] fields = line.split( ",", 7 );
        // Fewer than seven fields, or a non-integer in the first six, gives null and so
        // ERROR_NO_STATS.
        if ( fields.length < 7 ) {
            return null;
        }
        try {
            final StreamStats stats = new StreamStats();
            stats.currentListeners = Integer.parseInt( fields[0].trim() );
            stats.status = Integer.parseInt( fields[1].trim() );
            stats.peakListeners = Integer.parseInt( fields[2].trim() );
            stats.maxListeners = Integer.parseInt( fields[3].trim() );
            stats.uniqueListeners = Integer.parseInt( fields[4].trim() );
            stats.bitrate = Integer.parseInt( fields[5].trim() );
            stats.title = fields[6].trim();
            return stats;
        } catch ( NumberFormatException e ) {
            return null;
        }
    }

    @Override
    protected void onPostExecute( StreamStats stats ) {
        if ( stats == null ) {
            resultListener.onError( uri, error );
        }
        // onResult runs on both paths; after an error it gets StreamStats.empty() instead of null.
        resultListener.onResult( stats != null ? stats : StreamStats.empty() );
    }
}
