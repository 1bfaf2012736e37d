/*
 * Checks DownloadTrack's segment rules, namely when a short segment counts as whole and which
 * segments getSegment hands out more than once. It also checks how Cache.saveTrack and
 * loadTrackData store a track's keys, so that only a track listed in trackFileNames gets its keys
 * and nonces back.
 */
package _4m.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import belsalor.belsalor.AppDriver;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SegmentsTest {
    @Test
    public void theLastShortSegmentIsWholeWhenItEndsTheTrack() {
        DownloadTrack track = new DownloadTrack("1001", "P1", (byte) 0);
        // 203098 bytes in 65536-byte segments make four: three full ones and a last one of 203098
        // - 196608 = 6490 bytes.
        track.totalLength = 203098;
        track.segmentLength = 65536;
        track.segments = new byte[4][];
        // Segment 3 is whole at 6490 bytes because it ends the track, but not at 6000. Segment 1
        // needs the full 65536.
        assertTrue(track.hasSegmentData(3, 203098 - 3 * 65536));
        assertFalse(track.hasSegmentData(3, 6000));
        assertTrue(track.hasSegmentData(1, 65536));
        assertFalse(track.hasSegmentData(1, 40000));

        // a part is handed out once, a whole segment stays
        track.segments[3] = new byte[6000];
        // A 6000-byte partial segment is given once and then null, while the whole 6490-byte one
        // is given on every call.
        assertNotNull(track.getSegment(3));
        assertNull(track.getSegment(3));
        track.segments[3] = new byte[6490];
        assertNotNull(track.getSegment(3));
        assertNotNull(track.getSegment(3));
    }

    /**
     * Builds a two-segment track with the given keys, fixed eight-byte nonces, ids and URLs, ready
     * for saveTrack.
     */
    static DownloadTrack keyed(byte[][] keys) {
        DownloadTrack track = new DownloadTrack("1003", "P1", (byte) 0);
        track.segmentCount = 2;
        track.segmentKeys = keys;
        track.segmentNonces = new byte[][] {"nonce--0".getBytes(), "nonce--1".getBytes()};
        track.segmentIds = new String[] {"0", "1003.1"};
        track.segmentUrls = new String[] {"http://media.example/Default.aspx", "http://media.example/Default.aspx"};
        return track;
    }

    @Test
    public void theKeyFileRoundTripsSealedAndKeepsKeysOnlyForOfflineTracks() throws Exception {
        AppDriver.start();
        Cache.refreshKey();
        // Each key is 256 bytes of a single value, so a loaded copy can be matched exactly.
        byte[][] keys = {new byte[256], new byte[256]};
        Arrays.fill(keys[0], (byte) 5);
        Arrays.fill(keys[1], (byte) 9);
        assertTrue(Cache.saveTrack(keyed(keys)));
        // The raw file at segment index 999999 must not show the id 1003.1 as plain text.
        byte[] file = Cache.loadSegment("1003", 999999, false);
        assertFalse(new String(file, "ISO-8859-1").contains("1003.1"));

        DownloadTrack streamed = new DownloadTrack("1003", "P1", (byte) 0);
        // A track missing from trackFileNames gets its count and ids back as segmentVersions, no
        // key for segment 1, and both segments pending.
        assertTrue(Cache.loadTrackData(streamed));
        assertEquals(2, streamed.segmentCount);
        assertNull(streamed.segmentKeys[1]);
        assertArrayEquals(new String[] {"0", "1003.1"}, streamed.segmentVersions);
        assertEquals(Arrays.asList(0, 1), streamed.pendingSegments);

        // Entering the joined key in trackFileNames makes the track offline, so loading restores
        // the key, nonce and id of segment 1.
        Cache.trackFileNames.put(Cache.joinKey("1003", "P1"), "1003");
        DownloadTrack offline = new DownloadTrack("1003", "P1", (byte) 0);
        assertTrue(Cache.loadTrackData(offline));
        assertArrayEquals(keys[1], offline.segmentKeys[1]);
        assertArrayEquals("nonce--1".getBytes(), offline.segmentNonces[1]);
        assertEquals("1003.1", offline.segmentIds[1]);
    }
}
