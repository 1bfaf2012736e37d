/*
 * Plays a search result, then a track from an album's list. It checks that the player shows the
 * track and that in the search tab only the played row carries the playing marker.
 */
package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaySearchResultTest {
    /**
     * Gives the visibility of the row's playing marker: View.VISIBLE on the played row, View.GONE
     * elsewhere.
     */
    static int marker(ListView list, int position) {
        return row(list, position).findViewById(R.id.playing).getVisibility();
    }

    @Test
    public void tapASearchResultOrAnAlbumTrack() throws Exception {
        MainActivity activity = signedIn();
        SearchTest.search(activity, "harbour");
        ListView tracks = list(R.id.primary_list), albums = list(R.id.secondary_list);
        SearchTest.listShows(tracks, 2);

        click(tracks, 1);
        assertEquals("plr", activity.getTabHost().getCurrentTabTag());
        assertEquals("The Harbour Lights | Harbour Nights", text(activity, R.id.artistText));
        waitForTrackEnd(null, "Fog Horn");
        assertTrue(sound(played()));
        activity.getTabHost().setCurrentTabByTag("sear");
        assertEquals(View.VISIBLE, marker(tracks, 1));
        assertEquals(View.GONE, marker(tracks, 0));

        activity.findViewById(R.id.albums).performClick();
        SearchTest.listShows(albums, 1);
        click(albums, 0);
        // Choosing the album replaces the track list's rows with its two tracks, so position 0 is
        // now Tide.
        SearchTest.listShows(tracks, 2);
        play(tracks, 0, "Tide");
        activity.getTabHost().setCurrentTabByTag("sear");
        assertEquals(View.VISIBLE, marker(tracks, 0));
        assertEquals(View.GONE, marker(tracks, 1));
    }
}
