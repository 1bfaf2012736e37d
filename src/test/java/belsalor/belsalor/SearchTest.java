/*
 * Drives the search tab. A query delivered as an ACTION_SEARCH intent fills the track list. The
 * albums and artists buttons fill the second list, whose choices open their tracks, and back or a
 * fling returns to the choices. The status text follows each view. Other tests reuse search and
 * listShows.
 */
package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Advances 500 ms, then waits up to 5 s for the list to be shown with an adapter and exactly
     * count rows. A list still holding its previous rows fails the count check unless the count
     * happens to match.
     */
    static void listShows(ListView list, int count) throws Exception {
        advance(500);
        waitFor(count + " rows", () -> list.isShown() && list.getAdapter() != null && list.getCount() == count, 5000);
    }

    /** The search button, then the system search delivering the query. */
    static void search(MainActivity activity, String query) {
        activity.getTabHost().setCurrentTabByTag("sear");
        activity.findViewById(R.id.search_button).performClick();
        // The query reaches the running activity as a new intent, as the system search delivers it
        // after the button is tapped.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    @Test
    public void searchTracksAlbumsAndArtists() throws Exception {
        MainActivity activity = signedIn();
        search(activity, "JANA");

        ListView tracks = list(R.id.primary_list), choices = list(R.id.secondary_list);
        listShows(tracks, 4);
        assertEquals("Sunrise", text(row(tracks, 0), R.id.title));
        // A version title is joined to the title with " - ", so the live version of Dusk reads
        // "Live - Dusk".
        assertEquals("Live - Dusk", text(row(tracks, 2), R.id.title));
        assertEquals("Jana Nova | Evening Songs", text(row(tracks, 2), R.id.subtitle));
        // JANA was typed but the status shows it lower-cased.
        assertEquals("Search: jana", text(activity, R.id.statusText));

        activity.findViewById(R.id.albums).performClick();
        listShows(choices, 2);
        assertEquals("Evening Songs", text(row(choices, 1), R.id.title));
        assertEquals("Albums: jana", text(activity, R.id.statusText));
        click(choices, 1);
        listShows(tracks, 2);
        assertEquals("Lanterns", text(row(tracks, 1), R.id.title));
        assertEquals("Evening Songs", text(activity, R.id.statusText));
        // Back from an album's tracks returns to the two album choices.
        back(tracks);
        listShows(choices, 2);

        activity.findViewById(R.id.artists).performClick();
        listShows(choices, 1);
        assertEquals("Artists: jana", text(activity, R.id.statusText));
        click(choices, 0);
        listShows(tracks, 4);
        assertEquals("Jana Nova", text(activity, R.id.statusText));
        fling(tracks);
        // The fling on the track list goes back to the single artist choice.
        listShows(choices, 1);
        assertFalse(tracks.isShown());
    }
}
