/*
 * Drives the app's background tasks and SetRingtoneService directly, as the screens would, and
 * checks what reaches their callbacks. Both listeners append to the shared answers list, and await
 * polls it while idling the main looper until the expected entry appears, so each case clears or
 * drains the list before the next. Stream stats come from pages served by LocalServer, file tags
 * from values seeded into ShadowMediaMetadataRetriever, and setting a sound is judged by recorded
 * broadcasts and RingtoneManager's defaults.
 */
package com.bradator.gurinewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info for a stream, a packaged file and a remote file, and setting a track as a sound, as the screens call them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final String FOLDER = "Audio286125/playlist_772088_679314_286125";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> answers = new ArrayList<>();

    /**
     * Up to 200 rounds of a 10 ms sleep, about two seconds, each idling the main looper so
     * callbacks posted there are delivered; the final check fails with "timed out".
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private final RemoteTrackInfoTask.ResultListener statsListener = new RemoteTrackInfoTask.ResultListener() {
        @Override
        public void onResult(StreamStats stats) {
            // Compared by identity, so only the instance empty() returns is recorded as "empty".
            answers.add(stats == StreamStats.empty() ? "empty" : stats);
        }

        @Override
        public void onError(String uri, int code) {
            answers.add(code + " " + uri);
        }
    };

    private final MetadataTask.Listener tagsListener = (title, artist, album, year) ->
            answers.add(title + "/" + artist + "/" + album + "/" + year);

    private Object statsOf(String uri) throws InterruptedException {
        answers.clear();
        new RemoteTrackInfoTask(statsListener).execute(uri);
        // A call ends with either stats or "empty"; on failure the error code comes first and
        // "empty" after it, so the wait doesn't stop at the error.
        await(() -> answers.contains("empty") || !answers.isEmpty() && answers.get(answers.size() - 1) instanceof StreamStats);
        // One answer is returned as is, for the StreamStats cast; more come back as the list's
        // text, e.g. "[-3 uri, empty]".
        return answers.size() == 1 ? answers.get(0) : answers.toString();
    }

    @Test
    public void streamStatsComeFromTheStatusPage() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The task is asked for /stream but reads /7.html on the same host; the first six
            // numbers fill the fields in order and the rest, commas included, is the title.
            server.put("/7.html", "<html><body>5,1,9,100,7,128,Artist - Song, live</body></html>");
            StreamStats stats = (StreamStats) statsOf(server.url("/stream"));
            assertEquals(5, stats.currentListeners);
            assertEquals(1, stats.status);
            assertEquals(9, stats.peakListeners);
            assertEquals(100, stats.maxListeners);
            assertEquals(7, stats.uniqueListeners);
            assertEquals(128, stats.bitrate);
            assertEquals("Artist - Song, live", stats.getTitle());

            server.put("/7.html", "<html><body>Not a status page</body></html>");
            assertEquals("[-3 " + server.url("/stream") + ", empty]", statsOf(server.url("/stream")));
            // With no body for the page the code is -2, while a page of another form gave -3.
            server.bodies.put("/7.html", null);
            assertEquals("[-2 " + server.url("/stream") + ", empty]", statsOf(server.url("/stream")));
        }
        assertEquals("[-1 http://127.0.0.1:1/stream, empty]", statsOf("http://127.0.0.1:1/stream"));
    }

    @Test
    public void fileTagsComeFromThePackagedOrRemoteFile() throws Exception {
        AssetFileDescriptor file = app.getAssets().openFd(FOLDER + "/track1.wav");
        // The shadow matches by the same descriptor, offset and length the task uses, so the
        // seeded tags come back and the unset album is null.
        DataSource packaged = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(packaged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(packaged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(packaged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new AssetInfoTask(tagsListener).execute(file);
        await(() -> !answers.isEmpty());
        assertEquals("Tone/Band/null/1999", answers.remove(0));

        String url = "http://127.0.0.1:1/remote.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        new RemoteMetadataTask(tagsListener).execute(url);
        await(() -> !answers.isEmpty());
        assertEquals("null/null/Album/null", answers.remove(0));
    }

    @Test
    public void aPackagedTrackBecomesEachKindOfSound() throws Exception {
        List<Intent> replies = new ArrayList<>();
        Broadcasts.record(replies, "com.bradator.gurinewsongs.SetRingtoneService.", "RINGTONE_SET", "ERROR");
        AudioItem track = new AudioItem("track2.wav", "Two", "", AudioItem.TrackType.ASSET);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            set(track, type);
            assertTrue(replies.remove(0).getAction().endsWith("RINGTONE_SET"));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            assertTrue(String.valueOf(sound), sound != null);
        }
        set(new AudioItem("http://127.0.0.1:1/live", "Live", "", AudioItem.TrackType.STREAM), RingtoneManager.TYPE_ALARM);
        assertTrue(replies.remove(0).getAction().endsWith("ERROR"));
    }

    private void set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.bradator.gurinewsongs.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.bradator.gurinewsongs.SetRingtoneService.AUDIO_FOLDER", FOLDER)
                .putExtra("com.bradator.gurinewsongs.SetRingtoneService.RINGTONE_TYPE", type);
        // attachBaseContext is protected, so an anonymous subclass gives the service the app as
        // its context without the system starting it; onHandleIntent then runs on the test thread.
        new SetRingtoneService() {
            {
                attachBaseContext(app);
            }
        }.onHandleIntent(intent);
        // Delivers broadcasts posted to the main looper so the recorder sees the reply before it
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
