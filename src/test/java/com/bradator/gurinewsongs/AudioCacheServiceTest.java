/*
 * Robolectric tests of AudioCacheService: each test builds a fresh Device, sends start intents
 * straight to onStartCommand, then runs the Device so the work those intents start is carried out,
 * and checks the answers recorded in received along with the service's own index. A LocalServer
 * supplies the downloads. The tests cover download with autoplay, the already-cached answer,
 * delete, refused downloads, and saving the index and loading it again after a simulated restart.
 */
package com.bradator.gurinewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The cache jobs, started by the intents the screens send, with the helper services run as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String EXTRA = "com.bradator.gurinewsongs.extra.";
    private static final String ACTION = "com.bradator.gurinewsongs.AudioCache.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        // Every test records all six cache answers; last() then picks the latest of one name, so
        // earlier answers in the same test don't get in the way.
        Broadcasts.record(received, "com.bradator.gurinewsongs.AudioCache.broadcast.", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED");
        // Gives each test the same starting registration; the restart step below makes the same
        // call, treating it as nothing registered.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /**
     * Uses the Device from the latest newService call, so newService must come first.
     */
    private void runStartedServices() throws Exception {
        device.run();
    }

    /**
     * Keeps the last intent whose action ends in "." plus the name, so a name only matches a whole
     * suffix; null when none came.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : received) if (intent.getAction().endsWith("." + name)) found = intent;
        return found;
    }

    private Device device;

    /**
     * Each call replaces device, so the services of an earlier Device are no longer run.
     */
    private AudioCacheService newService() {
        device = new Device();
        return device.cache;
    }

    /**
     * Builds an explicit intent for the cache service with the action under ACTION and the URI in
     * FROM_URI, and delivers it as Android would, with start id 1.
     */
    private void send(AudioCacheService service, String action, String uri) {
        service.onStartCommand(new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri), 0, 1);
    }

    @Test
    public void downloadPlaysThenAnswersAlreadyInCacheThenDeletes() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.put("/song.mp3", "ID3 audio bytes");
            // Typed audio/mpeg, unlike the text/html page in the next test, which ends in ERROR.
            server.types.put("/song.mp3", "audio/mpeg");
            String uri = server.url("/song.mp3");
            AudioCacheService service = newService();
            // Autoplay: the screens' PLAY intent for the service's playlist, sent once the track is in.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
            device.audio.setPlaylist(new Playlist.PlaylistExpander("p", "p").addTracks(new String[] {uri},
                    new String[] {"Song"}, new String[] {""}, new String[] {"REMOTE"}).build());
            // Once the cache service sends this PendingIntent, it starts AudioService with its
            // play action at track 0, and Device.run delivers that start to device.audio.
            PendingIntent play = PendingIntent.getService(app, 7, new Intent(device.audio.getPlayAction(), null, app, AudioService.class)
                    .putExtra("com.bradator.gurinewsongs.extra.TRACK_INDEX", 0), 0);
            service.onStartCommand(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri)
                    .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
            // Runs the download, the broadcasts it posts and the autoplay start until the main
            // looper stays idle.
            runStartedServices();

            // TO_PATH is expected to name a file holding exactly the served body, and the index to
            // give that same path.
            String path = last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
            assertEquals("ID3 audio bytes", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
            assertTrue(service.isCached(uri));
            assertEquals(path, service.getFilePath(uri));
            assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
            assertTrue(device.audio.isPlaying());

            // A second DOWNLOAD of a cached URI is expected to answer ALREADY_IN_CACHE with the
            // earlier path rather than fetch it again.
            send(service, "DOWNLOAD", uri);
            runStartedServices();
            assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
            // No download is running, so the downloading notification is gone.
            assertTrue(org.robolectric.Shadows.shadowOf(service).isForegroundStopped());

            // DELETE is expected to remove both the file and the index entry and to answer DELETED
            // with the URI.
            send(service, "DELETE", uri);
            runStartedServices();
            assertEquals(uri, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
            assertFalse(new File(path).exists());
            assertFalse(service.isCached(uri));
        }
    }

    @Test
    public void aRefusedOrFailedDownloadIsMarkedError() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.put("/page", "<html></html>");
            server.types.put("/page", "text/html; charset=utf-8");
            AudioCacheService service = newService();
            // Two failures go through the same checks: a reply typed text/html, and a path never
            // put, which the server answers with 404.
            for (String uri : new String[] {server.url("/page"), server.url("/missing.mp3")}) {
                send(service, "DOWNLOAD", uri);
                runStartedServices();
                assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
                // The ERROR answer carries the URI in FILE, not FROM_URI, together with a message.
                assertEquals(uri, last("ERROR").getStringExtra(EXTRA + "FILE"));
                assertNotNull(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
                assertFalse(service.isCached(uri));
            }
            // A download that fails after a switch to another index still ends, and with it the
            // downloading notification.
            service.switchTo("audio_cache.dat");
            // The download is sent while audio_cache.dat is current, and the index is switched
            // before runStartedServices lets it fail.
            send(service, "DOWNLOAD", server.url("/gone.mp3"));
            service.switchTo("Audio286125_cache.dat");
            runStartedServices();
            assertTrue(org.robolectric.Shadows.shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void theIndexIsSavedAndLoadedAgainAfterARestart() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // put returns the server, so bodies chain; neither path has a type, so both are served
            // as application/octet-stream.
            server.put("/a.mp3", "a").put("/b.mp3", "b");
            AudioCacheService first = newService();
            first.switchTo("audio_cache.dat");
            runStartedServices();
            send(first, "DOWNLOAD", server.url("/a.mp3"));
            runStartedServices();
            // SAVE_CACHE is expected to answer SAVED with the current index's file name.
            first.onStartCommand(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class), 0, 1);
            runStartedServices();
            assertEquals("audio_cache.dat", last("SAVED").getStringExtra(EXTRA + "FILENAME"));

            // A download that ends after a switch to another index is recorded in its own index.
            send(first, "DOWNLOAD", server.url("/b.mp3"));
            // b.mp3 is still expected in audio_cache.dat, as the isCached check on the second
            // service confirms after the restart.
            first.switchTo("Audio286125_cache.dat");
            runStartedServices();
            assertEquals(server.url("/b.mp3"), last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));

            // A new process: nothing is registered, the index comes back from its file.
            AudioCacheService.registerCache("audio_cache.dat", null);
            AudioCacheService second = newService();
            // Switching to the saved name is expected to load it from its file and answer LOADED.
            second.switchTo("audio_cache.dat");
            runStartedServices();
            assertEquals("audio_cache.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
            assertTrue(second.isCached(server.url("/a.mp3")));
            assertTrue(second.isCached(server.url("/b.mp3")));
            // Both entries, including the one that finished after the switch, survive the restart
            // along with their files.
            assertTrue(new File(second.getFilePath(server.url("/b.mp3"))).exists());
        }
    }
}
