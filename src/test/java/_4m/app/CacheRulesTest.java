/*
 * Starts the app, then checks that the cache trims whole tracks down to its megabyte limit, least
 * recently played first, and that the track played last stays even under a limit of zero.
 */
package _4m.app;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    @Test
    public void trimmingRemovesTheLeastRecentlyPlayedFirstAndKeepsTheLast() throws Exception {
        start();
        byte[] segment = new byte[400000];
        for (String track : new String[] {"A", "B", "C"}) Cache.saveSegment(track, 0, segment, 400000, false);
        // Saving A's segment again moves A to the end of the order, so B, not A, is now the oldest
        // track.
        Cache.saveSegment("A", 0, segment, 400000, false); // played again
        assertEquals(java.util.Arrays.asList("HB", "HC", "HA"), Cache.trackOrder);

        // 1.2 MB kept, 1 MB allowed
        Cache.cacheLimitMb = 1;
        // Three tracks of 400000 bytes exceed one megabyte, and dropping B leaves 800000 bytes,
        // which fits, so C stays.
        Cache.trimToLimit(0);
        assertEquals(java.util.Arrays.asList("HC", "HA"), Cache.trackOrder);
        assertNull(Cache.loadSegment("B", 0, false));
        assertNotNull(Cache.loadSegment("C", 0, false));
        Cache.cacheLimitMb = 0;
        // With no room at all, trimming still stops at the last track played.
        Cache.trimToLimit(0);
        assertEquals(java.util.Arrays.asList("HA"), Cache.trackOrder);
        assertNotNull(Cache.loadSegment("A", 0, false));
    }
}
