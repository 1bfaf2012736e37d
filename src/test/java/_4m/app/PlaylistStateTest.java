/*
 * After signing in, checks the state that getPlaylistState gives the first playlist as its row
 * values, preloading and pinning change, then the cap on how many tracks the cache takes.
 */
package _4m.app;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistStateTest {
    @Test
    public void playlistStatesAndTheTrackLimit() throws Exception {
        signedIn();
        PlaylistsForm form = PlaylistsForm.instance;
        Playlist p1 = form.getPlaylist(0);
        assertEquals(0, form.getPlaylistState(0));

        // Once the first playlist's key is offline, each case sets the three row values and
        // expects a state. For example, rows 3,1,3 give state 1 and rows 1,2,3 give state 2.
        Cache.offlinePlaylistKeys.add("HP1");
        int[][] rows = {{3, 3, 3}, {3, 1, 3}, {1, 2, 3}, {0, 0, 0}};
        int[] states = {3, 1, 2, 0};
        for (int i = 0; i < rows.length; i++) {
            for (int n = 0; n < 3; n++) p1.setRowValue(n, rows[i][n]);
            assertEquals(states[i], form.getPlaylistState(0));
        }
        // With one row at 2, state 1 is expected while preloading and again after pinPlaylist(0).
        p1.setRowValue(1, 2);
        DownloadTrack.preloading = true;
        assertEquals(1, form.getPlaylistState(0));
        DownloadTrack.preloading = false;
        Cache.pinPlaylist(0);
        assertEquals(1, form.getPlaylistState(0));
        Cache.offlinePlaylistKeys.clear();

        // at most 1000 tracks kept or waiting
        for (int i = 0; i < 999; i++) Cache.pendingTracks.add("x\n" + i);
        // With 999 tracks already pending, making the second playlist offline from its long-press
        // menu is refused with a message.
        longClick(playlists(), 1);
        choose(0);
        assertEquals("Too many tracks for the cache.", message());
        ok();
        // The refused playlist is not left offline, and one fewer pending track is enough to let
        // it through.
        assertFalse(Cache.isOffline("P2"));
        Cache.pendingTracks.remove(0);
        assertTrue(Cache.makePlaylistOffline(1));
        assertTrue(Cache.isOffline("P2"));
    }
}
