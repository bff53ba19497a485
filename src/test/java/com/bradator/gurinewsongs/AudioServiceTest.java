/*
 * Robolectric tests of AudioService, driven as the screens drive it: each action intent goes
 * straight to onStartCommand, and the main looper is then idled so posted callbacks and broadcasts
 * finish before the assertions. Three remote URIs are registered with ShadowMediaPlayer as 5000 ms
 * tracks, and idleFor moves the looper clock to reach positions and track ends. The recorded local
 * broadcasts show the states and texts the service announced, in order.
 */
package com.bradator.gurinewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playback through the service, as the screens drive it with intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String EXTRA = "com.bradator.gurinewsongs.extra.";
    /**
     * Each registered track's length in ms; the end-of-track tests idle LENGTH + 100 so the
     * completion falls inside the window.
     */
    private static final int LENGTH = 5000;

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private AudioService service;

    @Before
    public void start() {
        Broadcasts.record(received, "com.bradator.gurinewsongs.broadcast.", "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR");
        service = Robolectric.buildService(AudioService.class).create().get();
        for (int i = 0; i < 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(i)), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
    }

    private static String uri(int i) {
        // Port 1 on loopback; the URIs serve only as keys for the media info registered with
        // ShadowMediaPlayer.
        return "http://127.0.0.1:1/track" + i + ".mp3";
    }

    /**
     * Titles Zero, One and Two, type REMOTE, with the URIs passed as the third array as well; a
     * distinct id makes each setPlaylist a different playlist.
     */
    private static Playlist threeTracks(String id, Playlist.RepeatMode repeatMode) {
        String[] files = {uri(0), uri(1), uri(2)};
        Playlist playlist = new Playlist.PlaylistExpander(id, "name")
                .addTracks(files, new String[] {"Zero", "One", "Two"}, files, new String[] {"REMOTE", "REMOTE", "REMOTE"}).build();
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    /**
     * Integer.MIN_VALUE means no TRACK_INDEX extra, for pause, stop, next and previous.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex != Integer.MIN_VALUE) intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        // Runs what the service posted to the main looper, such as player callbacks and local
        // broadcasts, before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The STATE extra of each STATE_CHANGED broadcast, in the order received.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith("STATE_CHANGED")) states.add(intent.getStringExtra(EXTRA + "STATE"));
        }
        return states;
    }

    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : received) if (intent.getAction().endsWith("." + name)) found = intent;
        return found;
    }

    @Test
    public void playsPausesResumesAndSeeks() {
        service.setPlaylist(threeTracks("a", Playlist.RepeatMode.OFF));
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(uri(1), service.getCurrentItem().uri);
        // The first play is expected to pass through Preparing to Playing with no other state
        // between.
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("One", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertTrue(last("TRACK_CHANGED") != null);
        assertEquals(LENGTH, service.getDuration());

        // One second of playback on the looper clock, so the position read at pause is at least
        // 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send(service.getPauseAction(), Integer.MIN_VALUE);
        assertTrue(service.isPaused());
        int position = service.getCurrentPosition();
        assertTrue(position >= 1000);

        // The play button resumes the paused track where it was.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        // Resuming is expected to leave the position exactly where pause left it.
        assertEquals(position, service.getCurrentPosition());

        // seekTo is called directly; idling delivers POSITION_CHANGED with SEEK_POSITION 3000, and
        // -1 would mean the extra was missing.
        service.seekTo(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));

        // A track played afresh (setResuming(false)) starts from startPosition.
        send(service.getPauseAction(), Integer.MIN_VALUE);
        service.setResuming(false);
        send(service.getPlayAction(), 1);
        assertEquals(0, service.getCurrentPosition());

        send(service.getStopAction(), Integer.MIN_VALUE);
        assertTrue(service.isStopped());
        // After stop the duration is expected to read -1.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessRepeatingAll() {
        Playlist playlist = threeTracks("a", Playlist.RepeatMode.OFF);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 2);
        // With repeat OFF, next on the last track (2) is expected to stay on 2, and previous on
        // track 0 to stay on 0.
        send(service.getNextAction(), Integer.MIN_VALUE);
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getPlayAction(), 0);
        send(service.getPreviousAction(), Integer.MIN_VALUE);
        assertEquals(uri(0), service.getCurrentItem().uri);

        // With ALL_TRACKS the ends wrap: previous from 0 goes to 2, and next from 2 goes back to
        // 0, still playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPreviousAction(), Integer.MIN_VALUE);
        assertEquals(uri(2), service.getCurrentItem().uri);
        send(service.getNextAction(), Integer.MIN_VALUE);
        assertEquals(uri(0), service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatEndsAdvancesAsTheRepeatModeSays() {
        service.setPlaylist(threeTracks("a", Playlist.RepeatMode.OFF));
        send(service.getPlayAction(), 1);
        // Track 1 ends after 5000 ms and playback moves on to 2; when 2 ends with repeat OFF, the
        // service stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 100));
        assertEquals(uri(2), service.getCurrentItem().uri);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 100));
        assertTrue(service.isStopped());

        // A new id for each case; ONE_TRACK replays track 1, and ALL_TRACKS wraps from 2 to 0.
        service.setPlaylist(threeTracks("b", Playlist.RepeatMode.ONE_TRACK));
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 100));
        assertEquals(uri(1), service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        service.setPlaylist(threeTracks("c", Playlist.RepeatMode.ALL_TRACKS));
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 100));
        assertEquals(uri(0), service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void anUnplayableSourceBroadcastsAnError() {
        // The exception registered for track 0's data source makes the shadow player fail on it;
        // the message joins the title and the exception text as "Zero: unreachable".
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri(0)), new IOException("unreachable"));
        service.setPlaylist(threeTracks("a", Playlist.RepeatMode.OFF));
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals("Zero: unreachable", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsManagerToLoadIt() {
        Intent load = new Intent("load", null, app, Audio286125_PlaylistManager.class);
        // Names playlist "other", which the service doesn't have, and carries the PendingIntent
        // for the load intent as PLAYLIST_LOAD_INTENT.
        Intent play = new Intent("com.bradator.gurinewsongs.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYLIST_ID", "other").putExtra(EXTRA + "TITLE", "Two")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The service is expected to send the load intent and stay stopped until the playlist
        // arrives.
        assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // onPlaylistLoaded is static; when the awaited playlist arrives, the waiting PLAY goes
        // ahead at index 2.
        AudioService.onPlaylistLoaded(threeTracks("other", Playlist.RepeatMode.OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("other", service.getPlaylist().id);
        assertEquals(uri(2), service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        // A reloaded copy of the playlist being played replaces it and keeps the current track.
        Playlist copy = threeTracks("other", Playlist.RepeatMode.OFF);
        AudioService.onPlaylistLoaded(copy);
        shadowOf(Looper.getMainLooper()).idle();
        // Identity, not equality: the new instance itself becomes the playlist, with current index
        // 2 carried over.
        assertTrue(service.getPlaylist() == copy);
        assertEquals(2, copy.getCurrentIndex());
    }
}
