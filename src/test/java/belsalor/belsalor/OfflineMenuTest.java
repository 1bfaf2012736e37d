package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import _4m.app.Cache;
import _4m.app.DownloadTrack;
import _4m.app.PlaylistsForm;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class OfflineMenuTest {
    /** Dialog 11 for the first playlist; the label of one of its items. */
    static String menu(int item) {
        longClick(playlists(), 0);
        return ((AlertDialog) dialog()).getListView().getAdapter().getItem(item).toString();
    }

    static void noDownloadsFor(long millis) throws Exception {
        // Fails if the server log grows while Start.pump runs for the given time, so any request
        // in that span counts as a download.
        int requests = server.log.size();
        Start.pump(millis);
        assertEquals(requests, server.log.size());
    }

    @Test
    public void removePinAndPausePreloading() throws Exception {
        signedIn();
        // A slow server keeps a download running long enough for the menu choices to catch it.
        server.bytesPerSecond = 16384;
        makeOffline(0);
        waitFor("downloading", () -> DownloadTrack.current != null, 5000);

        assertEquals("Pin", menu(1));
        choose(1);
        waitFor("stopped", () -> DownloadTrack.current == null, 5000);
        assertTrue(Cache.pendingTracks.isEmpty());
        noDownloadsFor(800);
        assertEquals("Unpin", menu(1));
        choose(1);
        waitFor("downloading again", () -> DownloadTrack.current != null, 5000);

        assertEquals("Pause preloading", menu(2));
        choose(2);
        waitFor("paused", () -> DownloadTrack.current == null, 5000);
        noDownloadsFor(800);
        assertEquals("Resume preloading", menu(2));
        // A faster server lets all three tracks finish within the wait below.
        server.bytesPerSecond = 262144;
        choose(2);
        waitFor("all kept", () -> cached("1001", "P1") && cached("1003", "P1") && cached("1005", "P1"), 15000);
        // the rows take their states from a runnable posted after each track is kept
        waitFor("rows kept", () -> PlaylistsForm.instance.getPlaylistState(0) == 3, 5000);

        // once all are kept, the menu is remove and the error
        assertEquals("Show error", menu(1));
        choose(1);
        assertEquals("No error so far.", message());
        ok();

        assertEquals("Remove from offline", menu(0));
        choose(0);
        assertFalse(Cache.isOffline("P1"));
        assertFalse(cached("1003", "P1"));
        Start.pump(100);
        // The removed playlist's state image is hidden, not gone.
        assertEquals(View.INVISIBLE, ((View) playlists().getAdapter().getItem(0)).findViewById(R.id.imgState).getVisibility());
    }
}
