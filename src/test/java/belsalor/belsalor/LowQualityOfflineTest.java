package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import _4m.app.Cache;
import _4m.app.SettingsForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LowQualityOfflineTest {
    @Test
    public void aLowQualityOfflinePlaylistIsKeptAsLUntilA406() throws Exception {
        MainActivity activity = signedIn();
        activity.getTabHost().setCurrentTabByTag("sett");
        row(list(R.id.listView1), 1).performClick();
        assertTrue(SettingsForm.secondOptionChecked);
        activity.getTabHost().setCurrentTabByTag("plst");

        makeOffline(1);
        assertEquals("L", Cache.getPlaylistMode("P2"));
        // Both tracks must be kept in P2 before the request log is read.
        waitFor("both kept", () -> cached("1002", "P2") && cached("1004", "P2"), 15000);
        assertTrue(server.log.contains("Segment 1002 1 96"));
        assertTrue(server.log.contains("Segment 1004 0 96"));
        assertTrue(server.log.contains("Segment 1004 3 160"));
        assertEquals("H", Cache.getPlaylistMode("P2"));
    }
}
