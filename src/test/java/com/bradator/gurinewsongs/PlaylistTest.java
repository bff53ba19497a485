/*
 * Builds small playlists of packaged tracks with a chosen repeat mode, and checks how next,
 * previous and shuffle move the current index at the list's edges.
 */
package com.bradator.gurinewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playlist rules that playback rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Each track uses "t<i>.mp3" as its file, title and description, so a URI tells the track's
     * original position; a count of 3 gives t0.mp3 to t2.mp3.
     */
    private static Playlist tracks(int count, Playlist.RepeatMode repeatMode) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".mp3";
            types[i] = "ASSET";
        }
        Playlist playlist = new Playlist.PlaylistExpander("id", "name").addTracks(files, files, files, types).build();
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    @Test
    public void nextAtTheEndFollowsTheRepeatMode() {
        Playlist off = tracks(3, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // With repeat off, completing the last track returns false and the index stays at 2.
        assertFalse(off.next(Playlist.TrackAdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());

        Playlist all = tracks(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.next(Playlist.TrackAdvanceReason.COMPLETED));
        // ALL_TRACKS wraps from the last index, 2, back to 0.
        assertEquals(0, all.getCurrentIndex());

        // Repeating one track replays it when it ends, but a skip still moves on.
        Playlist one = tracks(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.next(Playlist.TrackAdvanceReason.COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.TrackAdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        Playlist none = tracks(3, Playlist.RepeatMode.OFF);
        // On a playlist whose index was never set, a manual next lands on index 0.
        assertTrue(none.next(Playlist.TrackAdvanceReason.MANUAL));
        assertEquals(0, none.getCurrentIndex());
    }

    @Test
    public void previousAtTheStartFollowsTheRepeatMode() {
        Playlist off = tracks(3, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(0);
        // At index 0 with repeat off, previous leaves the index at 0 rather than going below it.
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        Playlist all = tracks(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(0);
        // ALL_TRACKS wraps 0 back to the last index, 2, and the next previous steps down normally
        // to 1.
        all.previous();
        assertEquals(2, all.getCurrentIndex());
        all.previous();
        assertEquals(1, all.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrack() {
        // Twenty tracks make it very unlikely that a shuffle keeps the original order, which would
        // fail the hasSameTracks check below.
        Playlist playlist = tracks(20, Playlist.RepeatMode.OFF);
        Playlist original = tracks(20, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(7);
        playlist.shuffle();
        // Index 7 held t7.mp3 before the shuffle, and that track must still be current afterwards.
        assertEquals("t7.mp3", playlist.getCurrentItem().uri);
        assertEquals(20, playlist.size());
        assertFalse(playlist.hasSameTracks(original));
        for (int i = 0; i < 20; i++) {
            // Every original URI is still present, so the shuffle only reorders tracks.
            assertTrue(playlist.indexOfUri("t" + i + ".mp3") >= 0);
        }
    }
}
