/*
 * Plays the first track of the first playlist twice and reads the server's request log: the second
 * play must fetch no new segments of track 1001, still give audible output, and make exactly one
 * more NeedSegments request.
 */
package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheReplayTest {
    static int segmentRequests(String track) {
        int n = 0;
        // Counts over a snapshot array of the log, and the trailing space in the prefix keeps a
        // line such as "Segment 10011 0 160" from counting for track "1001".
        for (String line : server.log.toArray(new String[0])) if (line.startsWith("Segment " + track + " ")) n++;
        return n;
    }

    @Test
    public void playingATrackAgainTakesItsSegmentsFromTheCache() throws Exception {
        signedIn();
        PlaylistsTest.open(0);
        play(list(R.id.sublist), 0, "Sunrise");
        assertEquals(4, segmentRequests("1001"));
        int keyRequests = Collections.frequency(server.log, "Req=NeedSegments");

        play(list(R.id.sublist), 0, "Sunrise");
        assertTrue(sound(played()));
        assertEquals(4, segmentRequests("1001"));
        // a track outside offline playlists keeps its segments, and asks for their keys again
        assertEquals(keyRequests + 1, Collections.frequency(server.log, "Req=NeedSegments"));
    }
}
