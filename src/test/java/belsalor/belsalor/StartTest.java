/*
 * Starts MainActivity on a prepared device and pumps 4 s. It checks that the tab host shows four
 * tabs with the expected titles and that the splash is hidden. It also checks that the latest
 * dialog is the sign-in alert with its status and button text.
 */
package belsalor.belsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsFourTabsBehindTheSignInDialog() throws Exception {
        Start.prepareDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the start 4 s, after which the tab host must be VISIBLE and the splash INVISIBLE.
        Start.pump(4000);

        TabWidget tabs = activity.getTabHost().getTabWidget();
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Playlists", "Search", "Player", "Settings"};
        for (int i = 0; i < 4; i++)
            assertEquals(titles[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, activity.getTabHost().getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.splash).getVisibility());

        // The sign-in dialog is taken as the latest dialog Robolectric recorded, so no other
        // dialog may open after it during start-up.
        AlertDialog signIn = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(signIn.isShowing());
        assertEquals("Not signed in", ((TextView) signIn.findViewById(R.id.login_status)).getText().toString());
        assertEquals("Sign in", ((TextView) signIn.findViewById(R.id.login_button)).getText().toString());
    }
}
