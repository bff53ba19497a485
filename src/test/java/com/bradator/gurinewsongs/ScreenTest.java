/*
 * Runs each of the five audio screens end to end under Robolectric. A screen is opened by clicking
 * its launcher button, the started intent builds the activity, and device.run follows every user
 * action so the service work it started has finished before the checks. Before each test, every
 * media source is given a five-second length and a LocalServer is started with the default
 * ProxySelector pointed at it. After each test, every opened screen is taken down and the old
 * selector restored. Helpers read rows from the RecyclerView's adapter, build row context menus as
 * a long press would, and read dialogs, toasts and started intents.
 */
package com.bradator.gurinewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Every job of each audio screen, from its own controls, with the screen opened from the launcher
 * and the app's services run by Device. Remote content comes from a LocalServer: HTTP is routed
 * to it, whatever host the track lists name.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The tests loop over all five screens, so each check runs once per screen.
     */
    private static final Class<?>[] SCREENS = {Audio286125.class, Audio286153.class, Audio286160.class, Audio286168.class, Audio286183.class};
    /**
     * Every media source reports this length of 5000 ms, which a screen shows as "0:05".
     */
    private static final int LENGTH = 5000;

    /**
     * Captured when the test object is built, before setUp replaces it, so tearDown can put it
     * back.
     */
    private final ProxySelector originalProxy = ProxySelector.getDefault();
    private LocalServer server;
    private Device device;
    private Activity screen;
    /**
     * Holds every controller built here, including earlier ones left by a reopen, so tearDown can
     * take down each of them.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Every data source gets a duration of LENGTH and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        server = new LocalServer();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // port() is read on each selection, so proxying follows the server that setUp
                // created for this test.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port())));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    private int port() {
        // The greedy pattern removes everything up to the last colon, so url("") must end in the
        // port number for parseInt to succeed.
        return Integer.parseInt(server.url("").replaceAll(".*:", ""));
    }

    @After
    public void tearDown() {
        // Leaving the screens unregisters their receivers, which would otherwise outlive the test.
        for (ActivityController<? extends Activity> controller : opened) controller.pause().stop().destroy();
        ProxySelector.setDefault(originalProxy);
        server.close();
    }

    /** Opens the screen from its launcher button, as a user does; a new Device stands for a new process. */
    private Activity open(Class<?> kind, boolean newProcess) throws Exception {
        // A Device is kept only while newProcess is false, so two opens can share service state.
        // Every open here passes true.
        if (newProcess || device == null) device = new Device();
        // A fresh launcher each time, so the intent read below is exactly the one its button sent.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.findViewById(R.id.launcher_root).findViewWithTag(kind.getName()).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The screen is built from the launcher's own intent, so any extras the button adds reach
        // it.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(kind.asSubclass(Activity.class), intent).setup();
        opened.add(controller);
        screen = controller.get();
        // Lets the work queued by the screen's start-up finish before the caller reads rows or
        // controls.
        device.run();
        return screen;
    }

    private RecyclerView.Adapter<?> rows() {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private AudioItem item(int index) {
        // The cast requires the adapter to be a PlaylistAdapter.
        return (AudioItem) ((PlaylistAdapter) rows()).getItem(index);
    }

    /** The first row of that kind of track, -1 when the screen's data has none. */
    private int first(AudioItem.TrackType type) {
        for (int i = 0; i < rows().getItemCount(); i++) if (item(i).type == type) return i;
        return -1;
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only rows the RecyclerView has bound have a view holder. For any other row this returns
        // null, and reading itemView throws.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // Each control click is followed by device.run, so the effect on the audio service can be
        // checked right away.
        device.run();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        device.run();
    }

    /** Picks an entry of a row's context menu, built as a long press builds it. */
    private void rowMenu(int index, int group) throws Exception {
        screen.onContextItemSelected(rowMenuItem(index, group));
        device.run();
    }

    private MenuItem rowMenuItem(int index, int group) {
        // createContextMenu fills the builder as a long press would. The screen's entries are then
        // matched by group id, the number the tests pass as group.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        throw new AssertionError("row " + index + " has no entry " + group);
    }

    /** Sets whether the app may write the system settings (app op 23, WRITE_SETTINGS). */
    private void writeSettings(int mode) {
        android.app.AppOpsManager appOps = device.app.getSystemService(android.app.AppOpsManager.class);
        // The mode is set for this process's uid and the app's package, which is what the screen's
        // own check reads.
        shadowOf(appOps).setMode(23, android.os.Process.myUid(), device.app.getPackageName(), mode);
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog.findViewById(id);
        // A hidden field reads as "", so tests can check that a section, such as the stream
        // statistics, was left out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /**
     * Closes the track info with its button. Robolectric prepares a managed dialog only when it
     * creates it, so it is removed too, for the next info to be prepared afresh.
     */
    private void closeInfo() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        screen.removeDialog(2);
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        for (Class<?> kind : SCREENS) {
            open(kind, true);
            // At least three rows are required, because the tests across this class pick rows 0
            // and 1 and the first row of several track types.
            assertTrue(rows().getItemCount() >= 3);
            row(1).performClick();
            device.run();
            assertTrue(device.audio.isPlaying());
            assertEquals(item(1).title, device.audio.getCurrentItem().title);
            // The screen's title must match the service's current item, so the screen reflects the
            // playing row, not just the tapped one.
            assertEquals(item(1).title, text(R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
            // LENGTH of 5000 ms shows as 0:05.
            assertEquals("0:05", text(R.id.time_total));
        }
    }

    @Test
    public void playbackGoesOnWhileTheScreenIsAway() throws Exception {
        for (Class<?> kind : SCREENS) {
            open(kind, true);
            row(1).performClick();
            device.run();
            // The last controller is this screen's, because open appended it.
            ActivityController<? extends Activity> controller = opened.get(opened.size() - 1);
            // The screen is paused and stopped while the service plays. After the restart it must
            // show the same track and the pause button again, taken from the service's state.
            controller.pause().stop();
            device.run();
            assertTrue(device.audio.isPlaying());
            controller.restart().resume();
            device.run();
            assertEquals(item(1).title, text(R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        }
    }

    @Test
    public void anAutoPlayTrackPlaysOnceThoughTheScreenIsRecreated() throws Exception {
        for (Class<?> kind : SCREENS) {
            // Built directly, not through the launcher, so the test sets the AutoPlayTrack extra
            // itself; 1 is the row expected to play.
            device = new Device();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(kind.asSubclass(Activity.class),
                    new Intent(device.app, kind).putExtra("AutoPlayTrack", 1)).setup();
            opened.add(controller);
            screen = controller.get();
            device.run();
            assertEquals(item(1).title, device.audio.getCurrentItem().title);
            // Moves playback to 2000 ms. After recreate the track must still be playing from at
            // least there, which fails if the new screen starts the track again from 0.
            device.audio.seekTo(2000);
            controller.recreate();
            screen = controller.get();
            device.run();
            assertTrue(kind.getSimpleName(), device.audio.isPlaying() && device.audio.getCurrentPosition() >= 2000);
        }
    }

    @Test
    public void theControlsPauseResumeSkipSeekAndStop() throws Exception {
        for (Class<?> kind : SCREENS) {
            open(kind, true);
            row(0).performClick();
            device.run();
            click(R.id.pause);
            assertTrue(device.audio.isPaused());
            click(R.id.play);
            assertTrue(device.audio.isPlaying());
            click(R.id.next);
            assertEquals(item(1).title, device.audio.getCurrentItem().title);
            click(R.id.prev);
            assertEquals(item(0).title, device.audio.getCurrentItem().title);

            SeekBar seekBar = screen.findViewById(R.id.seekbar);
            // Calls the listener as a user drag would (fromUser true), with a position of 2000 ms.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
            device.run();
            // Playback goes on from the new position.
            assertTrue(device.audio.getCurrentPosition() >= 2000 && device.audio.getCurrentPosition() < 3000);
            // 2000 ms shows as 0:02.
            assertEquals("0:02", text(R.id.time_current));

            menu(R.id.stop);
            assertTrue(device.audio.isStopped());
        }
    }

    @Test
    public void shuffleAndRepeatAreRememberedAcrossRestarts() throws Exception {
        for (Class<?> kind : SCREENS) {
            open(kind, true);
            click(R.id.indicator_shuffle);
            assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            // The indicator click turned on repeat of the current song, as its toast reports; this
            // menu choice then sets repeat of all tracks.
            menu(R.id.repeat_mode_all);

            // With newProcess true, the modes found checked below must have been stored, not just
            // kept in memory.
            open(kind, true);
            // The PopupMenu only supplies an empty Menu; the screen's own create and prepare calls
            // fill it and set its check marks.
            Menu options = new PopupMenu(screen, row(0)).getMenu();
            screen.onCreateOptionsMenu(options);
            screen.onPrepareOptionsMenu(options);
            assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
            // Turns both modes back off, so the next screen in the loop does not start with what
            // this pass stored.
            menu(R.id.shuffle_mode_off);
            menu(R.id.repeat_mode_off);
        }
    }

    @Test
    public void trackInfoForAPackagedFileARemoteFileAndAStream() throws Exception {
        for (Class<?> kind : SCREENS) {
            open(kind, true);
            int packaged = first(AudioItem.TrackType.ASSET);
            // Not every screen's data has a packaged track, so this part is skipped when first
            // returns -1.
            if (packaged >= 0) {
                rowMenu(packaged, 6);
                assertEquals(item(packaged).title, dialogText(R.id.title_text));
                assertEquals(item(packaged).description, dialogText(R.id.description_text));
                closeInfo();
            }

            int remote = first(AudioItem.TrackType.REMOTE);
            // Artist metadata is registered for the remote track's URI, so the dialog can show
            // "Remote Band" only if it read that URI's metadata.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(remote).uri),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Band");
            rowMenu(remote, 6);
            assertEquals(item(remote).title, dialogText(R.id.title_text));
            assertEquals("Remote Band", dialogText(R.id.artist_text));
            closeInfo();

            int stream = first(AudioItem.TrackType.STREAM);
            // Only screens with a stream row run the stream checks.
            if (stream >= 0) {
                rowMenu(stream, 6);
                assertTrue(dialogText(R.id.title_text).endsWith("Guri Live - stand-in stream"));
                // The statistics section must contain the listener line, formatted from the
                // resource with 3 and 8.
                assertTrue(dialogText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 3, 8)));
                closeInfo();

                // A stream whose statistics can't be had still shows its info.
                server.bodies.put("/7.html", null);
                // The dialog must then show the row's own title, and the hidden statistics section
                // reads as "".
                rowMenu(stream, 6);
                assertEquals(item(stream).title, dialogText(R.id.title_text));
                assertEquals("", dialogText(R.id.shoutcast_text));
                closeInfo();
                // Removing the entry restores the server's statistics response for the next screen
                // in the loop.
                server.bodies.remove("/7.html");
            }
        }
    }

    @Test
    public void trackInfoOfAPackagedFileComesBackAfterARestartWhileTheListLoads() throws Exception {
        for (Class<?> kind : SCREENS) {
            open(kind, true);
            int packaged = first(AudioItem.TrackType.ASSET);
            // Screens with no packaged track skip this test.
            if (packaged < 0) continue;
            AudioItem track = item(packaged);
            // The waiting dialog is up when the screen is recreated, and its manager is still loading.
            screen.onContextItemSelected(rowMenuItem(packaged, 6));
            // Marks the screen's manager as still LOADING in its preferences, so the recreated
            // screen finds the load unfinished.
            device.app.getSharedPreferences("com.bradator.gurinewsongs." + kind.getSimpleName() + ".PlaylistManager", 0)
                    .edit().putString("STATUS", "LOADING").commit();
            ActivityController<? extends Activity> controller = opened.get(opened.size() - 1);
            controller.recreate();
            screen = controller.get();
            // Android shows the restored waiting dialog again, which Robolectric leaves to the caller.
            screen.showDialog(3);
            device.run();
            // Once the work has run, the restored dialog ends in the info for the same packaged
            // track.
            assertEquals(track.title, dialogText(R.id.title_text));
        }
    }

    @Test
    public void aTrackBecomesTheRingtoneNotificationAndAlarmThroughThePrompts() throws Exception {
        for (Class<?> kind : SCREENS) {
            // External storage is reported as mounted for the whole flow.
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            open(kind, true);
            // Both the settings write and the storage permission start out refused, so the first
            // entry must walk through both prompts in order.
            writeSettings(android.app.AppOpsManager.MODE_ERRORED);
            shadowOf(device.app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
            rowMenu(1, 1);
            // The write-settings prompt, then the system screen, then the storage permission.
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            device.run();
            Intent settings = shadowOf(screen).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            // The op is allowed before the settings result is delivered, so the screen moves on to
            // requesting the storage permission.
            writeSettings(android.app.AppOpsManager.MODE_ALLOWED);
            shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
            assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(screen.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
            // A grant result of 0 is PERMISSION_GRANTED.
            screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
            device.run();
            // The default ringtone URI is null before this, so a value proves the track was set.
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);

            // Both permissions are now held, so entries 2 and 3 set the notification and alarm
            // sounds without further prompts.
            rowMenu(1, 2);
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
            rowMenu(1, 3);
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
        }
    }

    @Test
    public void sharingARowAndWhatIsPlaying() throws Exception {
        for (Class<?> kind : SCREENS) {
            open(kind, true);
            // Entry 4 starts an ACTION_SEND intent whose text begins with the listening_to string
            // for row 1's title.
            rowMenu(1, 4);
            Intent shared = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, shared.getAction());
            assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(screen.getString(R.string.listening_to, item(1).title)));

            AudioItem remote = item(first(AudioItem.TrackType.REMOTE));
            row(first(AudioItem.TrackType.REMOTE)).performClick();
            device.run();
            // The share option describes what is playing, so its text must name the remote track's
            // title and URI.
            menu(R.id.share);
            String text = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.contains(remote.title) && text.contains(remote.uri));
        }
    }

    @Test
    public void goToCurrentTrackAndUp() throws Exception {
        for (Class<?> kind : SCREENS) {
            open(kind, true);
            menu(R.id.goto_current_track);
            // No track has been played on this fresh screen, so the option shows the
            // no_current_track toast.
            assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
            menu(android.R.id.home);
            // Up starts the launcher and finishes the screen.
            assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        // Only Audio286153 is used, because the titles expected here come from that screen's own
        // data.
        open(Audio286153.class, true);
        assertEquals("[Guri Hit One, Guri Hit Two, Remote Hit]", titles());
        server.put("/lists/guri.m3u", "#EXTM3U\n#EXTINF:1,New Hit\n../audio/hit1.wav\n");
        menu(R.id.refresh);
        // The list's two tracks are replaced by its one new entry, while "Remote Hit", which does
        // not come from the list, stays.
        assertEquals("[New Hit, Remote Hit]", titles());
        // The relative "../audio/hit1.wav" is resolved against the list's URL.
        assertEquals("http://127.0.0.1:8765/audio/hit1.wav", item(0).uri);
        // Refresh also saves the playlist, leaving SAVED as its manager's status.
        assertEquals("SAVED", device.app.getSharedPreferences("com.bradator.gurinewsongs.Audio286153.PlaylistManager", 0).getString("STATUS", ""));
    }

    private String titles() {
        List<String> titles = new ArrayList<>();
        // Titles in row order; List.toString formats them as "[a, b]", so one assertion compares
        // the whole list.
        for (int i = 0; i < rows().getItemCount(); i++) titles.add(item(i).title);
        return titles.toString();
    }

    @Test
    public void theCacheRowsDownloadPlayAndDelete() throws Exception {
        for (Class<?> kind : SCREENS) {
            open(kind, true);
            int remote = first(AudioItem.TrackType.REMOTE);
            String uri = item(remote).uri;
            // Entries are picked by group id. After entry 12 the remote URI is in the cache, and
            // after entry 19 it is not.
            rowMenu(remote, 12);
            assertTrue(device.cache.isCached(uri));
            rowMenu(remote, 19);
            assertFalse(device.cache.isCached(uri));

            // Entry 11 caches the track again and starts playing it; entries 16 and 17 then pause
            // and stop that playback.
            rowMenu(remote, 11);
            assertTrue(device.cache.isCached(uri));
            assertTrue(device.audio.isPlaying());
            assertEquals(item(remote).title, device.audio.getCurrentItem().title);
            rowMenu(remote, 16);
            assertTrue(device.audio.isPaused());
            rowMenu(remote, 17);
            assertTrue(device.audio.isStopped());
        }
    }
}
