/*
 * Plays the first track of the first playlist, then taps the play/pause button twice. After each
 * tap it checks the AudioTrack's play state and the button's drawable. It also checks that no PCM
 * is added while paused.
 */
package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest {
    @Test
    public void thePlayPauseButtonPausesAndResumes() throws Exception {
        MainActivity activity = signedIn();
        PlaylistsTest.open(0);
        server.bytesPerSecond = 65536;
        click(list(R.id.sublist), 0);
        waitFor("playing", () -> Player.at != null && played().length > 0, 5000);
        ImageButton button = activity.findViewById(R.id.playPauseButton);
        // While the track plays, the button shows the play drawable, and it shows pause once
        // paused.
        assertEquals(R.drawable.play, image(button));

        button.performClick();
        // The 100 ms pump lets the click reach the AudioTrack before its state is read.
        Start.pump(100);
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, Player.at.getPlayState());
        assertEquals(R.drawable.pause, image(button));
        int whilePaused = played().length;
        // The track has not finished, so an unchanged count after 600 more ms proves playback
        // stopped rather than ended.
        assertTrue(whilePaused < TRACK_PCM);
        Start.pump(600);
        assertEquals(whilePaused, played().length);

        button.performClick();
        Start.pump(100);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, Player.at.getPlayState());
        assertEquals(R.drawable.play, image(button));
        waitForTrackEnd(null, "Sunrise");
    }
}
