/*
 * Caches playlist P1, turns on Cache.limitExceeded and restarts. The playlists and a track then
 * come from the cache, and the server log gains no request after the restart.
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
public class StartOfflineTest {
    @Test
    public void startingOfflineOnlyTakesThePlaylistsFromTheCache() throws Exception {
        MainActivity activity = signedIn();
        makeOffline(0);
        waitFor("P1 kept", () -> cached("1005", "P1"), 15000);
        toggleOfflineOnly();
        // Taken before the restart; the final assertion shows that the restart, opening the
        // playlist and the playback sent no request.
        int requests = server.log.size();

        restart();
        waitFor("playlists", () -> playlists().getCount() == 3, 8000);
        assertTrue(Cache.limitExceeded);
        assertEquals("Favourites", text(row(playlists(), 0), R.id.title));
        PlaylistsTest.open(0);
        play(list(R.id.sublist), 2, "Tide");
        assertTrue(sound(played()));
        assertEquals(requests, server.log.size());
    }
}
