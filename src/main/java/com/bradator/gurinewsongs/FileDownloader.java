/*
 * Runs HTTP downloads one at a time on the IntentService worker, while cancellations take effect
 * at once on the main thread. onStartCommand marks a cancelled uri in a shared set before the
 * CANCEL intent is queued. The worker checks that set before a download starts and after every
 * buffer read. Data is written to a .part file that is renamed onto the target only once the copy
 * has finished. Any failure or cancel deletes the partial file.
 */
package com.bradator.gurinewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, sending ACCEPT_HEADER and
 * refusing a reply of one of the UNACCEPTABLE_MIME_TYPES. It answers DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR; each answer carries the request's extras. The CANCEL action
 * stops the download of its FROM_URI, queued or running.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.bradator.gurinewsongs.extra.";
    private static final String BROADCAST = "com.bradator.gurinewsongs.FileDownloader.broadcast.";

    /** The uris whose downloads are cancelled; set on the main thread, read by the worker. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super( "FileDownloader" );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if ( intent != null && "com.bradator.gurinewsongs.FileDownloader.action.CANCEL".equals( intent.getAction() ) ) {
            // The mark is added before super queues the intent, so a running or queued download
            // sees it without waiting for the CANCEL's turn.
            cancelled.add( intent.getStringExtra( EXTRA + "FROM_URI" ) );
        }
        return super.onStartCommand( intent, flags, startId );
    }

    private void answer( Intent request, String name, Intent extras ) {
        LocalBroadcastManager.getInstance( this ).sendBroadcast(
                new Intent( BROADCAST + name ).addCategory( Intent.CATEGORY_DEFAULT ).putExtras( request ).putExtras( extras ) );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        final String fromUri = intent.getStringExtra( EXTRA + "FROM_URI" );
        // When a CANCEL reaches the worker, any request it targeted has already been handled, so
        // its mark is cleared. A leftover mark would otherwise cancel a later request for the same
        // uri.
        if ( intent.getAction() != null ) {
            cancelled.remove( fromUri );
            return;
        }
        // A request cancelled while still queued is answered without opening a connection.
        if ( cancelled.remove( fromUri ) ) {
            answer( intent, "CANCELLED", new Intent() );
            return;
        }
        final File target = new File( intent.getStringExtra( EXTRA + "TO_PATH" ) );
        // For example, TO_PATH /x/song.mp3 is written as /x/song.mp3.part until the copy is
        // complete.
        final File partial = new File( target.getPath() + ".part" );
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL( fromUri ).openConnection();
            final String accept = intent.getStringExtra( EXTRA + "ACCEPT_HEADER" );
            if ( accept != null ) {
                connection.setRequestProperty( "Accept", accept );
            }
            // Only 200 counts as success. Any other code, 206 and 304 included, becomes an ERROR.
            if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
                throw new IOException( "HTTP " + connection.getResponseCode() + " for " + fromUri );
            }
            final String type = connection.getContentType();
            final List<String> unacceptable = intent.getStringArrayListExtra( EXTRA + "UNACCEPTABLE_MIME_TYPES" );
            // Only the media type is compared, so audio/mpeg; charset=x is checked as audio/mpeg.
            // Case is not normalised.
            if ( type != null && unacceptable != null && unacceptable.contains( type.split( ";" )[0].trim() ) ) {
                throw new IOException( fromUri + " is " + type );
            }
            // This is -1 when the server sends no length, and that -1 is passed on unchanged as
            // TOTAL_BYTES.
            final long total = connection.getContentLengthLong();
            answer( intent, "DOWNLOADING", new Intent() );
            long done = 0;
            // The result of mkdirs is not checked. A failure surfaces when the FileOutputStream is
            // opened.
            target.getParentFile().mkdirs();
            try ( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( partial ) ) {
                final byte[] buffer = new byte[16384];
                // The loop ends when read returns -1 at the end of the stream. Each buffer of up
                // to 16384 bytes is followed by one PROGRESS answer.
                for ( int count; ( count = in.read( buffer ) ) > 0; ) {
                    // Cancellation is checked after each read and before the write, so the bytes
                    // just read are dropped. remove also clears the mark.
                    if ( cancelled.remove( fromUri ) ) {
                        throw new Cancelled();
                    }
                    out.write( buffer, 0, count );
                    done += count;
                    answer( intent, "PROGRESS", new Intent().putExtra( EXTRA + "PROGRESS_BYTES", done ).putExtra( EXTRA + "TOTAL_BYTES", total ) );
                }
            }
            // renameTo reports failure by returning false rather than throwing, so the result is
            // checked here.
            if ( !partial.renameTo( target ) ) {
                throw new IOException( "unable to write " + target );
            }
            answer( intent, "DOWNLOADED", new Intent() );
        } catch ( Cancelled e ) {
            // Cancelled extends IOException, so this catch must stay before the IOException catch
            // for a cancel to answer CANCELLED rather than ERROR.
            partial.delete();
            answer( intent, "CANCELLED", new Intent() );
        } catch ( IOException | RuntimeException e ) {
            partial.delete();
            // ERROR_MESSAGE is the exception's message, which may be null.
            answer( intent, "ERROR", new Intent().putExtra( EXTRA + "ERROR_MESSAGE", e.getMessage() ) );
        } finally {
            if ( connection != null ) {
                // The connection is released on every path, whether the download succeeded or
                // failed.
                connection.disconnect();
            }
        }
    }

    /** Thrown inside the copy loop when the download is cancelled. */
    private static final class Cancelled extends IOException {
    }
}
