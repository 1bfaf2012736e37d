/*
 * Starts a track on a slow server, then plays another. The first AudioTrack must have received
 * under half a track of PCM, and segment 3 of track 1001 must never have been requested, so the
 * switch stopped the first download.
 */
package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwitchTrackTest {
    @Test
    public void anotherTrackStopsTheFirstCleanly() throws Exception {
        signedIn();
        PlaylistsTest.open(0);
        server.bytesPerSecond = 32768;
        click(list(R.id.sublist), 0);
        waitFor("Sunrise playing", () -> Player.at != null && played().length > 0, 8000);
        AudioTrack sunrise = Player.at;
        server.bytesPerSecond = 131072;

        play(list(R.id.sublist), 1, "Dusk");
        assertTrue(pcm.get(sunrise).size() < TRACK_PCM / 2);
        // This is the form of MusicServer's log entry for track 1001, segment 3, at quality 160.
        assertFalse(server.log.contains("Segment 1001 3 160"));
        assertTrue(sound(played()));
    }
}
