package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertTrue;

import _4m.app.SettingsForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LowQualityTest {
    @Test
    public void lowQualityStreamingAsksForQ96AndFallsBackOn406() throws Exception {
        MainActivity activity = signedIn();
        activity.getTabHost().setCurrentTabByTag("sett");
        // Row 0 of the settings list is the option that SettingsForm.firstOptionChecked reflects.
        row(list(R.id.listView1), 0).performClick();
        assertTrue(SettingsForm.firstOptionChecked);

        activity.getTabHost().setCurrentTabByTag("plst");
        PlaylistsTest.open(1);
        play(list(R.id.sublist), 0, "Coffee");
        assertTrue(server.log.contains("Segment 1002 0 96"));
        assertTrue(!server.log.contains("Segment 1002 0 160"));

        play(list(R.id.sublist), 1, "Lanterns");
        assertTrue(server.log.contains("Segment 1004 0 96"));
        assertTrue(server.log.contains("Segment 1004 0 160"));
        assertTrue(sound(played()));
    }
}
