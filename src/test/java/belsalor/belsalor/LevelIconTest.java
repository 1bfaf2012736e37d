package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import _4m.app.MainForm;

import android.widget.ImageView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelIconTest {
    @Test
    public void theLevelIconShowsDuringADownloadAndResetsAfter() throws Exception {
        MainActivity activity = signedIn();
        PlaylistsTest.open(0);
        ImageView icon = activity.findViewById(R.id.iconView);
        // about 220 kb/s, five seconds and more for a track
        server.bytesPerSecond = 28000;
        click(list(R.id.sublist), 0);
        Set<Integer> shown = new HashSet<>();
        // Each poll records the current image; two distinct images mean at least one other icon
        // showed besides whichever came first.
        waitFor("a level", () -> {
            shown.add(image(icon));
            return shown.size() > 1;
        }, 12000);
        shown.remove(R.drawable.mjlogod);
        assertTrue(java.util.Arrays.asList(MainForm.iconResIds[1], MainForm.iconResIds[2], MainForm.iconResIds[3], MainForm.iconResIds[4],
            MainForm.iconResIds[5], MainForm.iconResIds[6]).containsAll(shown));
        waitForTrackEnd(null, "Sunrise");
        waitFor("the icon reset", () -> image(icon) == R.drawable.mjlogod, 3000);
        assertEquals(R.drawable.mjlogod, MainForm.iconResIds[0]);
    }
}
