package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoverToggleTest {
    @Test
    public void aTapOnTheCoverTogglesItsSize() throws Exception {
        MainActivity activity = signedIn();
        PlaylistsTest.open(0);
        server.bytesPerSecond = 65536;
        play(list(R.id.sublist), 0, "Sunrise");
        View cover = activity.findViewById(R.id.coverImage);
        // The cover only appears once the player shows it, so the test polls for up to three
        // seconds.
        waitFor("the cover", cover::isShown, 3000);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, cover.getLayoutParams().width);

        cover.performClick();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, cover.getLayoutParams().width);
        cover.performClick();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, cover.getLayoutParams().height);
    }
}
