/*
 * Drives the five screens' playlist managers directly. Each test builds a manager with
 * ServiceController, using a subclass whose getResources can serve injected string arrays. It
 * invokes the inherited onHandleIntent on the test thread, idles the main looper, and collects the
 * broadcasts that the recorders registered in listen gathered. The managers' static playlist slot
 * is read and written by reflection, matched by signature. The STATUS string each manager keeps in
 * its own SharedPreferences is checked after jobs. The tests cover save and load round trips,
 * missing and stale files, M3U expansion against a LocalServer, a cancel before a load, and a save
 * with no playlist.
 */
package com.bradator.gurinewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Each job of the five playlist managers, started by the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Each name is both the prefix of a manager class name (name + "_PlaylistManager") and a
     * segment of the action, broadcast and preference names built from it.
     */
    private static final String[] SCREENS = {"Audio286125", "Audio286153", "Audio286160", "Audio286168", "Audio286183"};
    /**
     * Extra keys are this shared prefix plus a key name, for example EXTRA + "FILENAME". The
     * prefix is the same for all five managers, unlike the per-screen action prefix.
     */
    private static final String EXTRA = "com.bradator.gurinewsongs.PlaylistManager.extra.";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the recorders that listen registers. run clears it before each job and returns a
     * copy, so later broadcasts never change a list a test already holds.
     */
    private final List<Intent> received = new ArrayList<>();
    /** The resource arrays the managers see under ids 1 to 4 (files, titles, descriptions, types). */
    private String[][] arrays;

    @Before
    public void listen() {
        // Runs before every test, so broadcasts from any of the five managers are collected into
        // received whichever screen a test drives.
        for (String screen : SCREENS) {
            Broadcasts.record(received, prefix(screen) + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        }
    }

    private static String prefix(String screen) {
        // For "Audio286125" this gives "com.bradator.gurinewsongs.Audio286125.PlaylistManager.";
        // run appends "action." plus the job, and listen appends "broadcast.".
        return "com.bradator.gurinewsongs." + screen + ".PlaylistManager.";
    }

    private Resources withArrays(Resources base) {
        // Until a test sets arrays, managers get their real resources untouched.
        if (arrays == null) return base;
        // Built on the same assets, display metrics and configuration, so only getStringArray
        // behaves differently.
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Ids map one-based: id 1 gives arrays[0], the files. An id of 0 or above 4 throws
                // ArrayIndexOutOfBoundsException.
                return arrays[id - 1];
            }
        };
    }

    private IntentService newManager(String screen) {
        // Anonymous subclasses are needed to override getResources. They also make
        // getClass().getSuperclass() the real manager class, which run relies on to find
        // onHandleIntent.
        switch (screen) {
            case "Audio286125": return new Audio286125_PlaylistManager() { @Override public Resources getResources() { return withArrays(super.getResources()); } };
            case "Audio286153": return new Audio286153_PlaylistManager() { @Override public Resources getResources() { return withArrays(super.getResources()); } };
            case "Audio286160": return new Audio286160_PlaylistManager() { @Override public Resources getResources() { return withArrays(super.getResources()); } };
            case "Audio286168": return new Audio286168_PlaylistManager() { @Override public Resources getResources() { return withArrays(super.getResources()); } };
            // Any name not matched above, not only "Audio286183", gets this manager.
            default: return new Audio286183_PlaylistManager() { @Override public Resources getResources() { return withArrays(super.getResources()); } };
        }
    }

    /** Runs one job on a new manager as its worker thread would, and returns the broadcasts it sent. */
    private List<Intent> run(String screen, String action, Intent extras, boolean cancelFirst) throws Exception {
        // create() runs the service's onCreate, so the job below runs on a manager that has been
        // set up; null is given as the controller's intent.
        IntentService manager = ServiceController.of(newManager(screen), null).create().get();
        if (cancelFirst) {
            // The cancel goes through onStartCommand, the path every incoming request takes,
            // before the job is handled, so the job starts with the cancel already seen.
            manager.onStartCommand(new Intent(prefix(screen) + "action.CANCEL"), 0, 1);
        }
        // onHandleIntent is protected and must be declared on the real manager class, because
        // getDeclaredMethod does not search further up. setAccessible allows the call.
        Method handle = manager.getClass().getSuperclass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Cleared before the job, so broadcasts from earlier runs in the same test are not
        // returned.
        received.clear();
        // Runs the job synchronously on the test thread. The new Intent copies the given extras
        // and gets the full per-screen action, for example prefix(screen) + "action.LOAD". An
        // exception in the job arrives wrapped in InvocationTargetException.
        handle.invoke(manager, new Intent(extras).setAction(prefix(screen) + "action." + action));
        // Broadcast delivery is queued on the main looper, so received holds the job's broadcasts
        // only after the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(received);
    }

    private static Method staticMethod(String screen, Class<?> returns, Class<?>... parameters) throws Exception {
        // The slot accessors are found by shape (static, return type, exact parameter types), not
        // by name. The first match wins, and getDeclaredMethods has no set order.
        for (Method method : Class.forName("com.bradator.gurinewsongs." + screen + "_PlaylistManager").getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && java.util.Arrays.equals(method.getParameterTypes(), parameters)) {
                method.setAccessible(true);
                return method;
            }
        }
        // Fails as an assertion rather than an error when the manager has no static method of that
        // shape.
        throw new AssertionError(screen + " has no such method");
    }

    private static void setSlot(String screen, Playlist playlist) throws Exception {
        // The static void method taking a Playlist serves as the setter. The tests pass null to
        // empty the slot before a load.
        staticMethod(screen, void.class, Playlist.class).invoke(null, playlist);
    }

    private static Playlist slot(String screen) throws Exception {
        // The static no-argument method returning a Playlist reads the slot.
        return (Playlist) staticMethod(screen, Playlist.class).invoke(null);
    }

    private String status(String screen) {
        // Reads the STATUS string from the manager's preferences file; null means no status was
        // written. Mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences("com.bradator.gurinewsongs." + screen + ".PlaylistManager", 0).getString("STATUS", null);
    }

    private static String action(Intent broadcast) {
        // Keeps the text after the last dot; for example "...broadcast.PLAYLIST_SAVED" gives
        // "PLAYLIST_SAVED".
        return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
    }

    private static Playlist twoTracks(String id) {
        // Two tracks of different types, one packaged file name and one http URL. The current
        // index of 1 and ALL_TRACKS are also set, so a round trip must carry more than the track
        // list.
        Playlist playlist = new Playlist.PlaylistExpander(id, "Songs")
                .addTracks(new String[] {"one.mp3", "http://127.0.0.1:1/two.mp3"}, new String[] {"One", "Two"},
                        new String[] {"first", "second"}, new String[] {"ASSET", "REMOTE"}).build();
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return playlist;
    }

    private static Intent file(String name, long maxAge) {
        // These two extras are read by both SAVE and LOAD: the file name, and the maximum age in
        // milliseconds.
        return new Intent().putExtra(EXTRA + "FILENAME", name).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() throws Exception {
        for (String screen : SCREENS) {
            String name = screen + "_playlist.json";
            setSlot(screen, twoTracks(screen));
            // The first broadcast after a save must be PLAYLIST_SAVED, and the manager's stored
            // STATUS becomes SAVED.
            List<Intent> saved = run(screen, "SAVE", file(name, 0), false);
            assertEquals(screen, "PLAYLIST_SAVED", action(saved.get(0)));
            assertEquals("SAVED", status(screen));

            // Emptying the slot first means the playlist checked below can only have come from the
            // file.
            setSlot(screen, null);
            // 86400000 ms is one day, so a file saved moments ago is within age and the load
            // reports FRESH.
            List<Intent> loaded = run(screen, "LOAD", file(name, 86400000L), false);
            assertEquals(screen, "PLAYLIST_LOADED", action(loaded.get(0)));
            // The loaded playlist keeps the id it was saved with, which twoTracks set to the
            // screen name.
            assertEquals(screen, loaded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("FRESH", status(screen));
            Playlist playlist = slot(screen);
            // Tracks, current index, repeat mode and the ASSET type must all survive; the type
            // must come back as an enum value, not just as text.
            assertTrue(playlist.hasSameTracks(twoTracks(screen)));
            assertEquals(1, playlist.getCurrentIndex());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
            assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(0).type);
        }
    }

    @Test
    public void loadReportsNotFoundAndStale() throws Exception {
        for (String screen : SCREENS) {
            String name = screen + "_playlist.json";
            // No file has been written for this screen yet in this test, so the load must report
            // NOT_FOUND in the STATUS extra of a PLAYLIST_NOT_LOADED broadcast.
            List<Intent> missing = run(screen, "LOAD", file(name, 86400000L), false);
            assertEquals("PLAYLIST_NOT_LOADED", action(missing.get(0)));
            assertEquals("NOT_FOUND", missing.get(0).getStringExtra(EXTRA + "STATUS"));

            setSlot(screen, twoTracks(screen));
            run(screen, "SAVE", file(name, 0), false);
            File saved = app.getFileStreamPath(name);
            // Backdates savedAt to two days ago (2 × 86400000 ms) and writes the rest of the JSON
            // back unchanged. With a one-day max age, the next load is therefore STALE.
            JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
            json.put("savedAt", System.currentTimeMillis() - 2 * 86400000L);
            Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));

            List<Intent> stale = run(screen, "LOAD", file(name, 86400000L), false);
            assertEquals("STALE", stale.get(0).getStringExtra(EXTRA + "STATUS"));
            // A max age of 0, as the screens' load intent sends, turns the age check off.
            assertEquals("PLAYLIST_LOADED", action(run(screen, "LOAD", file(name, 0), false).get(0)));
        }
    }

    @Test
    public void expandFetchesEachListAndSaves() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The list holds one entry with an EXTINF title and a relative path, then a blank
            // line, then an absolute URL. The checks below expect the title to be taken from
            // EXTINF and the relative path to be resolved against the list's own URL.
            server.put("/list.m3u", "#EXTM3U\n#EXTINF:120,Listed one\nlisted1.mp3\n\nhttp://127.0.0.1:1/listed2.mp3\n");
            // Read through ids 1 to 4 via withArrays. The first file is an M3U list URL and the
            // second a single packaged file, so expansion should give two listed tracks plus
            // "solo.mp3".
            arrays = new String[][] {{server.url("/list.m3u"), "solo.mp3"}, {"List", "Solo"}, {"from list", "alone"}, {"M3U", "ASSET"}};
            // A real AudioService lets the test see whether an expansion replaces the playlist it
            // is playing.
            AudioService audio = Robolectric.buildService(AudioService.class).create().get();
            for (String screen : SCREENS) {
                setSlot(screen, twoTracks(screen));
                audio.setPlaylist(slot(screen));
                // Files, titles, descriptions and types are passed as resource ids.
                // SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED broadcast follow PLAYLIST_EXPANDED,
                // and the file exists afterwards.
                Intent expand = file(screen + "_playlist.json", 0).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                        .putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
                List<Intent> sent = run(screen, "EXPAND", expand, false);
                assertEquals(screen, "PLAYLIST_EXPANDED", action(sent.get(0)));
                assertEquals("PLAYLIST_SAVED", action(sent.get(1)));
                Playlist expanded = slot(screen);
                // 3 is the two tracks from the list plus "solo.mp3"; none of the twoTracks content
                // is kept.
                assertEquals(3, expanded.size());
                assertEquals("Listed one", expanded.getItem(0).title);
                // The relative "listed1.mp3" resolves against the list's URL, so it points at the
                // same server.
                assertEquals(server.url("/listed1.mp3"), expanded.getItem(0).uri);
                // The second listed entry has no EXTINF line, so it is expected to take the
                // array's title "List" and to be a REMOTE track.
                assertEquals("List", expanded.getItem(1).title);
                assertEquals(AudioItem.TrackType.REMOTE, expanded.getItem(1).type);
                assertEquals("solo.mp3", expanded.getItem(2).uri);
                assertTrue(app.getFileStreamPath(screen + "_playlist.json").exists());
                // The playback service, which played the list before, now plays the expanded one.
                assertSame(screen, expanded, audio.getPlaylist());
            }
            // A list that can't be fetched fails the expansion.
            arrays[0][0] = server.url("/missing.m3u");
            // An empty playlist goes in the slot, while the list URL now points at a path the
            // server holds nothing for.
            setSlot("Audio286125", new Playlist.PlaylistExpander("Audio286125", "Songs").build());
            Intent expand = file("x.json", 0).putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
            // SAVE_AFTER_EXPANDING is not set here; the failure must still leave ERROR_EXPANDING
            // as the stored status.
            List<Intent> failed = run("Audio286125", "EXPAND", expand, false);
            assertEquals("ERROR", action(failed.get(0)));
            assertEquals("ERROR_EXPANDING", status("Audio286125"));
        }
    }

    @Test
    public void cancelStopsALoad() throws Exception {
        for (String screen : SCREENS) {
            setSlot(screen, twoTracks(screen));
            run(screen, "SAVE", file(screen + "_playlist.json", 0), false);
            setSlot(screen, null);
            // cancelFirst is true. The load must then end with an ERROR broadcast carrying
            // CANCELLED_LOADING, and must leave the slot as null, as setSlot left it.
            List<Intent> sent = run(screen, "LOAD", file(screen + "_playlist.json", 0), true);
            assertEquals(screen, "ERROR", action(sent.get(0)));
            assertEquals("CANCELLED_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(null, slot(screen));
        }
    }

    @Test
    public void saveWithoutAPlaylistFails() throws Exception {
        setSlot("Audio286183", null);
        // The slot was emptied just before, so there is nothing to write.
        List<Intent> sent = run("Audio286183", "SAVE", file("Audio286183_playlist.json", 0), false);
        assertEquals("ERROR", action(sent.get(0)));
        // The error broadcast's STATUS extra is only checked to be present, while the stored
        // STATUS must be exactly ERROR_SAVING.
        assertNotNull(sent.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_SAVING", status("Audio286183"));
    }
}
