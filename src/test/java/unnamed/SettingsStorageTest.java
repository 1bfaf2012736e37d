/*
 * Checks SettingsStorage on its own. With nothing saved, loadSettings returns false and leaves its
 * defaults. After two saves with different values, a load restores the second save's values over a
 * third set that was never saved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import _4m.app.Cache;
import _4m.app.DownloadData;
import _4m.app.PlayerForm;
import _4m.app.SettingsForm;

import belsalor.belsalor.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStorageTest {
    /**
     * Sets every static field the round trip checks. deviceSalt, playlistsPublished, usedBytes,
     * cacheUsed, expanded and metaSlot get the same value in every call. So the later assertions
     * on them show only that they end up with that value, not which save it came from.
     */
    private static void set(String user, String label, boolean first, boolean second, int limit, boolean offline, long trial, String language) {
        DownloadData.userClassId = user;
        SettingsForm.label = label;
        Cache.deviceSalt = "salt";
        SettingsForm.firstOptionChecked = first;
        SettingsForm.secondOptionChecked = second;
        DownloadData.playlistsPublished = true;
        Cache.usedBytes = 11;
        Cache.cacheUsed = 7;
        Cache.cacheLimitMb = limit;
        Cache.limitExceeded = offline;
        Cache.trialStart = trial;
        Cache.lastClock = trial + 5;
        PlayerForm.expanded = false;
        SettingsForm.selectedValue = language;
        Cache.metaSlot = 4242;
    }

    @Test
    public void settingsBlobRoundTripsAndASecondSaveReplacesTheFirst() {
        MainActivity.appContext = RuntimeEnvironment.getApplication();
        assertFalse(SettingsStorage.loadSettings());
        assertNull(DownloadData.userClassId);
        // These are the values present after a load that found nothing saved: -2 for the limit, -1
        // for the trial start and an empty language.
        assertEquals(-2, Cache.cacheLimitMb);
        assertEquals(-1L, Cache.trialStart);
        assertEquals("", SettingsForm.selectedValue);

        set("U100", "L-1", true, false, 120, true, 1000L, "cs");
        SettingsStorage.saveSettings();
        set("U200", "L-2", false, true, 300, false, 2000L, "en");
        SettingsStorage.saveSettings();
        set(null, null, true, true, 0, true, 0L, "xx");
        assertTrue(SettingsStorage.loadSettings());

        assertEquals("U200", DownloadData.userClassId);
        assertEquals("L-2", SettingsForm.label);
        assertEquals("salt", Cache.deviceSalt);
        assertFalse(SettingsForm.firstOptionChecked);
        assertTrue(SettingsForm.secondOptionChecked);
        assertEquals(300, Cache.cacheLimitMb);
        assertFalse(Cache.limitExceeded);
        assertEquals(2000L, Cache.trialStart);
        // The value is 2000 + 5, set by the second call to set.
        assertEquals(2005L, Cache.lastClock);
        assertFalse(PlayerForm.expanded);
        assertEquals("en", SettingsForm.selectedValue);
        assertEquals(4242, Cache.metaSlot);
        assertEquals(11, Cache.usedBytes);
        assertEquals(7, Cache.cacheUsed);
    }
}
