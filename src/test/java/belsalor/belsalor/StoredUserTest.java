/*
 * Signs in, restarts and checks that the stored user is signed in without the dialog. The old
 * dialog stays hidden, downloading is on, and exactly one more Playlists request reaches the
 * server.
 */
package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import _4m.app.SettingsForm;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoredUserTest {
    @Test
    public void aStoredUserStartsWithoutTheDialog() throws Exception {
        signedIn();
        android.app.Dialog signInDialog = dialog();
        // Counted before the restart, so the restart's own request shows as one more.
        int playlistRequests = Collections.frequency(server.log, "Req=Playlists");

        restart();
        waitFor("playlists", () -> SettingsForm.downloading && playlists().getCount() == 3, 8000);
        assertTrue(dialog() == signInDialog && !dialog().isShowing());
        assertEquals(playlistRequests + 1, Collections.frequency(server.log, "Req=Playlists"));
        assertEquals("Favourites", text(row(playlists(), 0), R.id.title));
    }
}
