/*
 * Signs in, taps Stop, and checks that the user id and cached playlists are cleared and the button
 * reads Start. Tapping Start then opens a new sign-in dialog. After signing in again, a single
 * toggle sets Cache.limitExceeded.
 */
package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import _4m.app.Cache;
import _4m.app.DownloadData;
import _4m.app.SettingsForm;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
    @Test
    public void stopSignsOutAndClearsListsAndStorage() throws Exception {
        MainActivity activity = start();
        android.app.Dialog signInDialog = dialog();
        signIn("alice", "secret1");
        assertNotNull(Cache.loadPlaylists());
        activity.getTabHost().setCurrentTabByTag("sett");
        layout();
        Button button = activity.findViewById(R.id.button1);
        assertEquals("Stop", button.getText().toString());

        button.performClick();
        // Sign-out counts as done once downloading has stopped and the playlist list has lost its
        // adapter.
        waitFor("signed out", () -> !SettingsForm.downloading && playlists().getAdapter() == null, 5000);
        waitFor("progress closed", () -> !dialog().isShowing(), 3000);
        assertEquals("Start", button.getText().toString());
        assertNull(DownloadData.userClassId);
        assertNull(Cache.loadPlaylists());

        button.performClick();
        Start.pump(200);
        assertTrue(dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.login_button) != null);
        // This must be a new dialog, not the one shown at the first start.
        assertTrue(dialog() != signInDialog);

        // signed in again, Offline only takes the first tap
        signIn("alice", "secret1");
        toggleOfflineOnly();
        assertTrue(Cache.limitExceeded);
    }
}
