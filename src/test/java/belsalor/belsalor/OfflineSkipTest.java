/*
 * Checks that with Offline only on, Next passes over a track that is not cached. Two tracks of
 * playlist P1 are cached first. The server is then slowed so that track 1005 stays uncached.
 */
package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import _4m.app.Cache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineSkipTest {
    @Test
    public void offlineOnlySkipsTracksThatAreNotInTheCache() throws Exception {
        MainActivity activity = signedIn();
        makeOffline(0);
        waitFor("two tracks kept", () -> cached("1001", "P1") && cached("1003", "P1"), 15000);
        // At 8192 bytes per second a 65536-byte segment takes about 8 s to send, so track 1005
        // cannot finish caching while Offline only is switched on.
        server.bytesPerSecond = 8192;
        longClick(playlists(), 0);
        choose(1);
        assertTrue(Cache.isPinned("P1"));
        toggleOfflineOnly();
        assertTrue(Cache.limitExceeded);
        server.bytesPerSecond = 131072;

        activity.getTabHost().setCurrentTabByTag("plst");
        PlaylistsTest.open(0);
        play(list(R.id.sublist), 1, "Dusk");
        // Dusk is at index 1, and Next lands on Sunrise at index 0. Index 2, whose track 1005 is
        // not cached, is skipped and the list wraps round.
        press(R.id.nextButton, "Sunrise");
        assertEquals(0, Player.pListSong);
        assertTrue(!cached("1005", "P1"));
    }
}
