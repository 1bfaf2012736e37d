/*
 * Changes settings after signing in, then restarts the app. It checks that the user id, both
 * options, the Cache.limitExceeded setting and the cache limit come back, both as static fields
 * and in the settings rows. It also checks that the sign-in dialog does not show again.
 */
package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import _4m.app.Cache;
import _4m.app.DownloadData;
import _4m.app.SettingsForm;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsKeptTest {
    static boolean checked(ListView settings, int position) {
        return ((CheckBox) row(settings, position).findViewById(R.id.checkbox)).isChecked();
    }

    @Test
    public void aNewStartRestoresTheSettings() throws Exception {
        MainActivity activity = start();
        android.app.Dialog signInDialog = dialog();
        signIn("alice", "secret1");
        activity.getTabHost().setCurrentTabByTag("sett");
        ListView settings = list(R.id.listView1);
        // Rows 0 and 1 toggle the two options. Row 2 is clicked last, after the seek bar in row 5
        // is set.
        row(settings, 0).performClick();
        row(settings, 1).performClick();
        // The cache limit's seek bar is the second child of row 5. Touching it half way gives the
        // 430 MB asserted after the restart.
        touchSeekBar((SeekBar) ((ViewGroup) row(settings, 5)).getChildAt(1), 0.5f);
        row(settings, 2).performClick();

        activity = restart();
        // The dialog is the same object as before the restart and not showing, so the stored user
        // was signed in without it.
        assertTrue(dialog() == signInDialog && !dialog().isShowing());
        assertEquals("U100", DownloadData.userClassId);
        activity.getTabHost().setCurrentTabByTag("sett");
        settings = list(R.id.listView1);
        assertTrue(checked(settings, 0) && SettingsForm.firstOptionChecked);
        assertTrue(checked(settings, 1) && SettingsForm.secondOptionChecked);
        assertTrue(checked(settings, 2) && Cache.limitExceeded);
        assertEquals(430, Cache.cacheLimitMb);
        assertEquals("430 MB", text(row(settings, 5), R.id.subtitle).trim());
    }
}
