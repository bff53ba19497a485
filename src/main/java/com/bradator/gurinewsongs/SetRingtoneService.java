/*
 * Handles each intent on the IntentService worker thread: reads the track, asset folder and
 * ringtone type, copies the audio into the public folder for that type, registers it with
 * MediaStore and makes it the default sound. On API 29 and up, MediaStore creates the entry first
 * and the copy fills its stream; below that, the file is written first and then inserted by path.
 * Every path through the method ends in one local broadcast, RINGTONE_SET or ERROR.
 */
package com.bradator.gurinewsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm (RINGTONE_TYPE 1, 2 or 4, as
 * RingtoneManager's types): copies it (AUDIO_ITEM: a packaged file from assets/AUDIO_FOLDER, or a
 * remote file) into the matching public folder, adds it to MediaStore and sets it. Answers
 * RINGTONE_SET or ERROR. A live stream can't be set.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.bradator.gurinewsongs.SetRingtoneService.";

    public SetRingtoneService() {
        super( "SetRingtoneService" );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        final AudioItem item = intent.getParcelableExtra( PREFIX + "AUDIO_ITEM" );
        final String folder = intent.getStringExtra( PREFIX + "AUDIO_FOLDER" );
        // A missing type reads as 0, which matches none of the three tests below, so it falls to
        // the alarms folder with all three flags false.
        final int type = intent.getIntExtra( PREFIX + "RINGTONE_TYPE", 0 );
        String answer = "ERROR";
        try {
            if ( item != null && !item.type.isLiveStream() ) {
                final String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
                // The name is whatever follows the last slash, e.g. "a/b/song.mp3" gives
                // "song.mp3"; a uri with no slash is used whole, since lastIndexOf gives -1.
                final String name = item.uri.substring( item.uri.lastIndexOf( '/' ) + 1 );
                final ContentValues values = new ContentValues();
                values.put( MediaStore.MediaColumns.TITLE, item.title );
                values.put( MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE );
                values.put( MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION );
                values.put( MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM );
                final Uri sound;
                if ( Build.VERSION.SDK_INT >= 29 ) {
                    // Scoped storage: MediaStore makes the file in the public folder and hands
                    // out a stream to fill it.
                    values.put( MediaStore.MediaColumns.DISPLAY_NAME, name );
                    values.put( MediaStore.MediaColumns.RELATIVE_PATH, directory );
                    sound = getContentResolver().insert( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values );
                    // A null insert result skips the copy and leaves sound null, so the answer
                    // stays ERROR.
                    if ( sound != null ) {
                        copy( item, folder, getContentResolver().openOutputStream( sound ) );
                    }
                } else {
                    final File file = new File( Environment.getExternalStoragePublicDirectory( directory ), name );
                    file.getParentFile().mkdirs();
                    copy( item, folder, new FileOutputStream( file ) );
                    // Here the copy comes before the insert, so MediaStore is handed the path of a
                    // file that already holds the audio.
                    values.put( MediaStore.MediaColumns.DATA, file.getAbsolutePath() );
                    sound = getContentResolver().insert( MediaStore.Audio.Media.getContentUriForPath( file.getAbsolutePath() ), values );
                }
                if ( sound != null ) {
                    RingtoneManager.setActualDefaultRingtoneUri( this, type, sound );
                    answer = "RINGTONE_SET";
                }
            }
        } catch ( IOException | RuntimeException e ) {
            answer = "ERROR";
        }
        // The action is PREFIX plus the answer, carrying the DEFAULT category, so a receiver's
        // filter must list that category to match.
        LocalBroadcastManager.getInstance( this ).sendBroadcast( new Intent( PREFIX + answer ).addCategory( Intent.CATEGORY_DEFAULT ) );
    }

    /**
     * Copies the track, from the assets or from its URL, to out, which it closes.
     */
    private void copy( AudioItem item, String folder, OutputStream out ) throws IOException {
        // Assets open relative to folder, e.g. folder "audio" and uri "a.mp3" open "audio/a.mp3";
        // other items are fetched from their uri as a URL. The try closes both streams, out
        // included.
        try ( InputStream in = item.isAsset() ? getAssets().open( folder + "/" + item.uri ) : new URL( item.uri ).openStream();
              OutputStream sink = out ) {
            final byte[] buffer = new byte[16384];
            for ( int count; ( count = in.read( buffer ) ) > 0; ) {
                sink.write( buffer, 0, count );
            }
        }
    }
}
