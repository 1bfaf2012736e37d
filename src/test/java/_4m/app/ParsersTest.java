/*
 * Feeds hand-built XML to the playlist and search parsers and checks what each keeps: the
 * attributes of every row, the NumItems count, and the rows read before a malformed one.
 */
package _4m.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    /**
     * Each %s is filled by row() with the track id twice, raw attribute text, the product id twice
     * and the artist id twice. For example, row("1", "", "1", "1") gives track 1, title T1,
     * product P1, Album 1 and Artist 1.
     */
    static final String ROW = "<row TrackClassID=\"%s\" Title=\"T%s\" %s ProductClassID=\"P%s\" ProductDisplayName=\"Album %s\" ParticipantClassID=\"A%s\" ParticipantDisplayName=\"Artist %s\"/>";

    static String row(String id, String version, String product, String artist) {
        return String.format(ROW, id, id, version, product, product, artist, artist);
    }

    @Test
    public void playlistXmlGivesNameRowsAndNumItems() {
        Playlist playlist = new Playlist();
        String xml = "<Playlist Name=\"Mix\"><NumItems NumItems=\"7\"/>" + row("1", "Length=\"1:05\"", "1", "1")
            + "<row Title=\"No id\"/><row TrackClassID=\"2\" Title=\"Two\"/></Playlist>";
        // parseXml returns the NumItems value, 7, while itemCount counts the three rows, including
        // the one with no TrackClassID.
        assertEquals(7, playlist.parseXml(xml));
        assertEquals("Mix", playlist.name);
        assertEquals(3, playlist.itemCount);
        // The track array holds the id, title, length, product id, album and artist, then "0".
        assertArrayEquals(new String[] {"1", "T1", "1:05", "P1", "Album 1", "Artist 1", "0"}, playlist.getTrack(0));
        // The second row has no Length, so its length slot is null.
        assertNull(playlist.getTrack(1)[2]);
        assertEquals("Two", playlist.findTrack("2")[1]); // past the row with no id
        assertNull(playlist.findTrack("3"));

        Playlist broken = new Playlist();
        // Malformed XML makes parseXml return -1, yet the row parsed before the error stays
        // counted.
        assertEquals(-1, broken.parseXml("<Playlist>" + row("1", "", "1", "1") + "<row Title=\"x\" <oops"));
        assertEquals(1, broken.itemCount);
    }

    @Test
    public void searchResultsJoinVersionTitlesAndKeepRowsBeforeAnError() {
        SearchForm.parseSearchResults("<Results>" + row("1", "VersionTitle=\"Live\"", "1", "1")
            + "<row TrackClassID=\"2\" Title=\"Bare\" ProductDisplayName=\"Album\"/><row <broken");
        // A VersionTitle is put before the title with " - ". A row with no artist gets the text
        // null in its subtitle and a null product id.
        assertArrayEquals(new String[] {"Live - T1", "Bare"}, SearchForm.searchTitles);
        assertArrayEquals(new String[] {"Artist 1 | Album 1", "null | Album"}, SearchForm.searchSubtitles);
        assertArrayEquals(new String[] {"1", "2"}, SearchForm.searchTrackIds);
        assertArrayEquals(new String[] {"P1", null}, SearchForm.searchProductIds);

        // An empty answer leaves every array at length zero.
        SearchForm.parseSearchResults("");
        assertEquals(0, SearchForm.searchTitles.length);
        assertEquals(0, SearchForm.searchProductIds.length);
    }

    @Test
    public void searchCountsTracksAndKeepsOneAlbumAndArtistEachUntilCleared() {
        SearchForm form = new SearchForm(RuntimeEnvironment.getApplication(), null);
        // Three tracks spread over two albums by one artist.
        String answer = "<Results><NumItems NumItems=\"3\"/>" + row("1", "", "1", "1") + row("2", "", "1", "1") + row("3", "", "2", "1") + "</Results>";
        assertEquals(3, form.parseAndCount(answer));
        assertEquals(3, form.titles.size());
        assertEquals(2, form.albumNames.size());
        assertEquals("Artist 1", form.artistNames.get(1));
        assertEquals(1, form.participantNames.size());

        // An answer without NumItems returns -1 but still adds its row, a third album and a second
        // artist, so the lists grow across calls.
        assertEquals(-1, form.parseAndCount(row("4", "", "3", "2")));
        assertEquals(4, form.titles.size());
        assertEquals(3, form.albumNames.size());
        assertEquals(2, form.participantNames.size());
        // The repeated album P1 adds no album entry.
        assertEquals(2, form.parseAndCount("<Results><NumItems NumItems=\"2\"/>" + row("1", "", "1", "1")));
        assertEquals(3, form.albumNames.size());
    }
}
