/*
 * Seeks to the middle of a fully buffered track and checks that playback resumes there. The
 * elapsed text jumps to 0:05 and Player.played ends near 5000. The PCM played after the seek is
 * under 6/10 of a whole track.
 */
package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeekTest {
    @Test
    public void seekIntoTheDownloadedPart() throws Exception {
        MainActivity activity = signedIn();
        PlaylistsTest.open(0);
        play(list(R.id.sublist), 0, "Sunrise");
        SeekBar bar = activity.findViewById(R.id.progressBar);
        // Waiting for all 1000 means the seek lands inside data already downloaded.
        waitFor("all buffered", () -> bar.getSecondaryProgress() == 1000, 3000);

        int before = played().length;
        touchSeekBar(bar, 0.5f);

        assertEquals("0:05", text(activity, R.id.elapsedText));
        // More than 3/10 of a track's PCM must follow the seek, and the decoder must have reached
        // the track's last segment, so the rest of the track has played out.
        waitFor("playback from the middle", () -> played().length - before > TRACK_PCM * 3 / 10 && Player.decSeg == Player.cTrack.segmentCount, 8000);
        standin.Start.pump(300);
        // This is half of the 0:10 track, so Player.played must be within 50 of 5000.
        assertTrue("played " + Player.played, Math.abs(Player.played - 5000) < 50);
        int after = played().length - before;
        // the rest of the track from about the middle, not the whole track again
        assertTrue("pcm after the seek " + after, after < TRACK_PCM * 6 / 10);
        assertTrue(sound(java.util.Arrays.copyOfRange(played(), before, played().length)));
    }
}
