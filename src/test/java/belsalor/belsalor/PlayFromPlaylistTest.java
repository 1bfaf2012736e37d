/*
 * Taps the second track of the first playlist and follows it in the player tab. It checks the
 * title and artist text, buffering shown as the seek bar's secondary progress, the played sound
 * and the duration. It then checks the selection markers in both lists and that the cover was
 * fetched from the server and kept in Cache.
 */
package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import _4m.app.Cache;

import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayFromPlaylistTest {
    /**
     * Reads a row through the adapter's items, so those items must be the row views themselves, or
     * the cast throws ClassCastException.
     */
    static View item(ListView list, int position) {
        return (View) list.getAdapter().getItem(position);
    }

    @Test
    public void tapATrackOfAPlaylist() throws Exception {
        MainActivity activity = signedIn();
        PlaylistsTest.open(0);
        server.bytesPerSecond = 65536;
        click(list(R.id.sublist), 1);

        assertEquals("plr", activity.getTabHost().getCurrentTabTag());
        assertEquals("Dusk", text(activity, R.id.titleText));
        assertEquals("Jana Nova - Evening Songs", text(activity, R.id.artistText));
        SeekBar bar = activity.findViewById(R.id.progressBar);
        // Full buffering reads 1000, so a value strictly between 0 and 1000 catches the download
        // part way through. A pace of 65536 bytes per second keeps it partial long enough to be
        // seen.
        waitFor("part of the track buffered", () -> bar.getSecondaryProgress() > 0 && bar.getSecondaryProgress() < 1000, 5000);
        waitForTrackEnd(null, "Dusk");
        assertTrue(sound(played()));
        assertEquals("0:10", text(activity, R.id.durationText));
        waitFor("all buffered", () -> bar.getSecondaryProgress() == 1000, 3000);

        assertEquals(View.VISIBLE, item(list(R.id.sublist), 1).findViewById(R.id.imgSelected).getVisibility());
        assertEquals(View.GONE, item(list(R.id.sublist), 0).findViewById(R.id.imgSelected).getVisibility());
        // The marker also shows on the playlist the playing track came from (playlist 0) and not
        // on playlist 1.
        assertEquals(View.VISIBLE, item(playlists(), 0).findViewById(R.id.imgSelected).getVisibility());
        assertEquals(View.GONE, item(playlists(), 1).findViewById(R.id.imgSelected).getVisibility());

        // The log goes into the label so that a timeout shows which requests were made. 202 is the
        // cover id that Cache is asked for at the end.
        waitFor("the cover fetched " + server.log, () -> server.log.contains("Cover 202"), 3000);
        waitFor("cover shown", () -> activity.findViewById(R.id.coverImage).isShown(), 3000);
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.coverImage)).getDrawable());
        assertNotNull(Cache.loadRawItem("202"));
    }
}
