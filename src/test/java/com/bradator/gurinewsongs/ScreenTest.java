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

    /** The screens, with the index of a packaged track, a remote file and a live stream in each. */
    private static final Object[][] SCREENS = {{Audio286125.class, 0, 2, 3}};
    private static final int LENGTH = 5000;

    private final ProxySelector originalProxy = ProxySelector.getDefault();
    private LocalServer server;
    private Device device;
    private Activity screen;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        server = new LocalServer();
        server.put("/7.html", "<html><body>3,1,12,100,8,128,Now on air</body></html>");
        server.put("/audio/remote1.wav", "RIFF remote audio");
        server.types.put("/audio/remote1.wav", "audio/wav");
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port())));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    private int port() {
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
    private Activity open(Object[] kind, boolean newProcess) throws Exception {
        if (newProcess || device == null) device = new Device();
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.findViewById(R.id.launcher_root).findViewWithTag(((Class<?>) kind[0]).getName()).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(((Class<?>) kind[0]).asSubclass(Activity.class), intent).setup();
        opened.add(controller);
        screen = controller.get();
        device.run();
        return screen;
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        device.run();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        device.run();
    }

    /** Picks an entry of a row's context menu, built as a long press builds it. */
    private void rowMenu(int index, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                device.run();
                return;
            }
        }
        throw new AssertionError("row " + index + " has no entry " + group);
    }

    /** Sets whether the app may write the system settings (app op 23, WRITE_SETTINGS). */
    private void writeSettings(int mode) {
        android.app.AppOpsManager appOps = device.app.getSystemService(android.app.AppOpsManager.class);
        shadowOf(appOps).setMode(23, android.os.Process.myUid(), device.app.getPackageName(), mode);
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog.findViewById(id);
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
        for (Object[] kind : SCREENS) {
            open(kind, true);
            assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
            row(1).performClick();
            device.run();
            assertTrue(device.audio.isPlaying());
            assertEquals("Second Song", device.audio.getCurrentItem().title);
            assertEquals("Second Song", text(R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
            assertEquals("0:05", text(R.id.time_total));
        }
    }

    @Test
    public void theControlsPauseResumeSkipSeekAndStop() throws Exception {
        for (Object[] kind : SCREENS) {
            open(kind, true);
            row(0).performClick();
            device.run();
            click(R.id.pause);
            assertTrue(device.audio.isPaused());
            click(R.id.play);
            assertTrue(device.audio.isPlaying());
            click(R.id.next);
            assertEquals("Second Song", device.audio.getCurrentItem().title);
            click(R.id.prev);
            assertEquals("First Song", device.audio.getCurrentItem().title);

            SeekBar seekBar = screen.findViewById(R.id.seekbar);
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
            device.run();
            assertEquals(2000, device.audio.getCurrentPosition());
            assertEquals("0:02", text(R.id.time_current));

            menu(R.id.stop);
            assertTrue(device.audio.isStopped());
        }
    }

    @Test
    public void shuffleAndRepeatAreRememberedAcrossRestarts() throws Exception {
        for (Object[] kind : SCREENS) {
            open(kind, true);
            click(R.id.indicator_shuffle);
            assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            menu(R.id.repeat_mode_all);

            open(kind, true);
            Menu options = new PopupMenu(screen, row(0)).getMenu();
            screen.onCreateOptionsMenu(options);
            screen.onPrepareOptionsMenu(options);
            assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
            menu(R.id.shuffle_mode_off);
            menu(R.id.repeat_mode_off);
        }
    }

    @Test
    public void trackInfoForAPackagedFileARemoteFileAndAStream() throws Exception {
        for (Object[] kind : SCREENS) {
            open(kind, true);
            rowMenu((Integer) kind[1], 6);
            assertEquals("First Song", dialogText(R.id.title_text));
            assertEquals("A packaged track", dialogText(R.id.description_text));
            closeInfo();

            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://127.0.0.1:8765/audio/remote1.wav"),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Band");
            rowMenu((Integer) kind[2], 6);
            assertEquals("Remote Song", dialogText(R.id.title_text));
            assertEquals("Remote Band", dialogText(R.id.artist_text));
            closeInfo();

            rowMenu((Integer) kind[3], 6);
            assertTrue(dialogText(R.id.title_text).endsWith("Now on air"));
            assertTrue(dialogText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 3, 8)));
            closeInfo();

            // A stream whose statistics can't be had still shows its info, and is not asked again.
            server.bodies.remove("/7.html");
            rowMenu((Integer) kind[3], 6);
            assertEquals("Guri Live", dialogText(R.id.title_text));
            assertEquals("", dialogText(R.id.shoutcast_text));
        }
    }

    @Test
    public void aTrackBecomesTheRingtoneNotificationAndAlarmThroughThePrompts() throws Exception {
        for (Object[] kind : SCREENS) {
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            open(kind, true);
            writeSettings(android.app.AppOpsManager.MODE_ERRORED);
            rowMenu(1, 1);
            // The write-settings prompt, then the system screen, then the storage permission.
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            device.run();
            Intent settings = shadowOf(screen).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            writeSettings(android.app.AppOpsManager.MODE_ALLOWED);
            shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
            assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(screen.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
            screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
            device.run();
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);

            rowMenu(1, 2);
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
            rowMenu(1, 3);
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
        }
    }

    @Test
    public void sharingARowAndWhatIsPlaying() throws Exception {
        for (Object[] kind : SCREENS) {
            open(kind, true);
            rowMenu(1, 4);
            Intent shared = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, shared.getAction());
            assertEquals(screen.getString(R.string.listening_to, "Second Song"), shared.getStringExtra(Intent.EXTRA_TEXT));

            row(2).performClick();
            device.run();
            menu(R.id.share);
            String text = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.contains("Remote Song") && text.contains("http://127.0.0.1:8765/audio/remote1.wav"));
        }
    }

    @Test
    public void goToCurrentTrackAndUp() throws Exception {
        for (Object[] kind : SCREENS) {
            open(kind, true);
            menu(R.id.goto_current_track);
            assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
            menu(android.R.id.home);
            assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void theCacheRowsDownloadPlayAndDelete() throws Exception {
        for (Object[] kind : SCREENS) {
            open(kind, true);
            int remote = (Integer) kind[2];
            String uri = "http://127.0.0.1:8765/audio/remote1.wav";
            rowMenu(remote, 12);
            assertTrue(device.cache.isCached(uri));
            rowMenu(remote, 19);
            assertFalse(device.cache.isCached(uri));

            rowMenu(remote, 11);
            assertTrue(device.cache.isCached(uri));
            assertTrue(device.audio.isPlaying());
            assertEquals("Remote Song", device.audio.getCurrentItem().title);
            rowMenu(remote, 16);
            assertTrue(device.audio.isPaused());
            rowMenu(remote, 17);
            assertTrue(device.audio.isStopped());
        }
    }
}
