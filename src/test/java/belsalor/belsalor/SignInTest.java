/*
 * Walks through the sign-in dialog. An empty password sends no Login request, and a wrong one
 * keeps the dialog open showing the refusal. The right one closes it and loads three playlists. It
 * also turns the settings button to Stop, enables the search field and sets the user id.
 */
package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import _4m.app.SearchForm;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void signInFromTheDialog() throws Exception {
        MainActivity activity = start();
        assertTrue(dialog().isShowing());

        typeSignIn("alice", "");
        Start.pump(500);
        // After 500 ms the log still holds no Login request, so an empty password is stopped
        // before anything is sent.
        assertFalse(server.log.contains("Req=Login"));

        typeSignIn("alice", "wrong");
        waitFor("refusal", () -> text(dialog().getWindow().getDecorView(), R.id.login_status).equals("Wrong password"), 5000);
        assertTrue(dialog().isShowing());

        typeSignIn("alice", "secret1");
        // The longer wait covers both the sign-in and the playlist download.
        waitFor("playlists", () -> playlists().getCount() == 3 && !dialog().isShowing(), 8000);
        assertEquals("Favourites", text(row(playlists(), 0), R.id.title));
        assertEquals("Current playlist", text(row(playlists(), 1), R.id.title));
        assertEquals("Latest tracks", text(row(playlists(), 2), R.id.title));
        assertEquals("Tracks: 3", text(row(playlists(), 0), R.id.subtitle));
        activity.getTabHost().setCurrentTabByTag("sett");
        layout();
        assertEquals("Stop", ((Button) activity.findViewById(R.id.button1)).getText().toString());
        assertTrue(SearchForm.instance.findViewById(R.id.query).isEnabled());
        // U100 is alice's user id, which SettingsKeptTest also expects after a restart.
        assertEquals("U100", _4m.app.DownloadData.userClassId);
    }
}
