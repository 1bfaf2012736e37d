/*
 * Opens playlists to see their tracks and goes back to the playlist list, once with back and once
 * with a fling. It checks the rows and the status text each time.
 */
package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Taps the playlist at the given position and advances 500 ms. It then waits until the track
     * list is shown and the playlists are hidden. Other tests use it to reach a playlist's tracks.
     */
    static void open(int position) throws Exception {
        click(playlists(), position);
        advance(500);
        waitFor("tracks", () -> list(R.id.sublist).isShown() && !playlists().isShown(), 3000);
    }

    @Test
    public void tapAPlaylistForItsTracksAndGoBack() throws Exception {
        MainActivity activity = signedIn();

        open(0);
        ListView tracks = list(R.id.sublist);
        assertEquals(3, tracks.getCount());
        assertEquals("Sunrise", text(row(tracks, 0), R.id.title));
        // The subtitle joins artist, album and length, with the length as minutes:seconds,
        // separated by " | ".
        assertEquals("Jana Nova | Morning Tunes | 0:10", text(row(tracks, 0), R.id.subtitle));
        assertEquals("Favourites", text(activity, R.id.statusText));

        back(tracks);
        advance(500);
        waitFor("playlists again", () -> playlists().isShown() && !list(R.id.sublist).isShown(), 3000);
        assertEquals("Playlists", text(activity, R.id.statusText));

        open(1);
        assertEquals("Current playlist", text(activity, R.id.statusText));
        ListView sub = list(R.id.sublist);
        fling(sub);
        waitFor("playlists after the fling", () -> playlists().isShown() && !sub.isShown(), 3000);
        // After the fling the track list is left INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, sub.getVisibility());
    }
}
