/*
 * A refused sign-in followed by a successful one still leaves the refusal's text available. Choice
 * 1 of the playlist long-press menu shows "Wrong password".
 */
package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowErrorTest {
    @Test
    public void theLastItemOfThePlaylistMenuShowsTheLastRefusal() throws Exception {
        start();
        typeSignIn("alice", "wrong");
        waitFor("refusal", () -> server.log.contains("Req=Login"), 5000);
        signIn("alice", "secret1");

        longClick(playlists(), 0);
        choose(1);
        assertEquals("Wrong password", message());
    }
}
