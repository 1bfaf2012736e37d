package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NextPreviousTest {
    @Test
    public void nextAndPreviousInAPlaylistAndInSearchResults() throws Exception {
        MainActivity activity = signedIn();
        PlaylistsTest.open(0);
        play(list(R.id.sublist), 0, "Sunrise");
        press(R.id.nextButton, "Dusk");
        assertEquals(1, Player.pListSong);
        press(R.id.previousButton, "Sunrise");
        press(R.id.previousButton, "Tide");

        // six seconds into the track, previous starts it again
        speaker(4, 60);
        assertEquals("0:06", text(activity, R.id.elapsedText));
        AudioTrack track = Player.at;
        activity.findViewById(R.id.previousButton).performClick();
        // Polls the captured output until it exceeds one and a half times TRACK_PCM, then checks
        // that the same AudioTrack is reused and that Player.played is back at 0.
        waitFor("Tide again", () -> played().length > TRACK_PCM * 3 / 2, 8000);
        assertSame(track, Player.at);
        assertEquals("Tide", text(activity, R.id.titleText));
        assertEquals(0, Player.played);

        SearchTest.search(activity, "jana");
        SearchTest.listShows(list(R.id.primary_list), 4);
        play(list(R.id.primary_list), 3, "Lanterns");
        press(R.id.nextButton, "Sunrise");
        press(R.id.previousButton, "Lanterns");
        assertTrue(sound(played()));
    }
}
