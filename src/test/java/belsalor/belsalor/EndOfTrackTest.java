package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;

import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EndOfTrackTest {
    @Test
    public void theEndMarkerPlaysTheNextTrack() throws Exception {
        signedIn();
        PlaylistsTest.open(0);
        play(list(R.id.sublist), 2, "Tide");
        AudioTrack tide = Player.at;

        speaker(3, 1);
        // Tide is the third and last track; its end wraps to the first, Sunrise, at index 0.
        waitForTrackEnd(tide, "Sunrise");
        assertEquals(0, Player.pListSong);
    }
}
