package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import _4m.app.Cache;

import android.media.AudioTrack;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class OfflineOnlyTest {
    /**
     * Returns the text colour of a playlist row's title; here it is 0xff000000 for the kept P1 and
     * 0xff595959 for P2.
     */
    static int titleColor(int playlist) {
        return ((TextView) ((android.view.View) playlists().getAdapter().getItem(playlist)).findViewById(R.id.title)).getCurrentTextColor();
    }

    @Test
    public void offlineOnlyKeepsToTheCacheForAPeriod() throws Exception {
        MainActivity activity = signedIn();
        makeOffline(0);
        waitFor("P1 kept", () -> cached("1005", "P1"), 15000);

        toggleOfflineOnly();
        assertTrue(Cache.limitExceeded);
        assertTrue(Cache.trialStart > 0);
        Start.pump(300);
        assertFalse(activity.findViewById(R.id.query).isEnabled());
        assertFalse(activity.findViewById(R.id.search_button).isEnabled());
        assertEquals("Offline only is on: search is off. Uncheck it in Settings.", text(activity, R.id.status_text));
        assertEquals(0xff000000, titleColor(0));
        assertEquals(0xff595959, titleColor(1));

        activity.getTabHost().setCurrentTabByTag("plst");
        PlaylistsTest.open(1);
        click(list(R.id.sublist), 0);
        assertEquals("plst", activity.getTabHost().getCurrentTabTag());
        back(list(R.id.sublist));
        advance(500);
        PlaylistsTest.open(0);
        int segments = server.log.size();
        play(list(R.id.sublist), 0, "Sunrise");
        // Equal log sizes show that Sunrise came only from the cache.
        assertEquals(segments, server.log.size());

        // thirty-one days later
        Cache.trialStart = Cache.lastClock = System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000;
        AudioTrack before = Player.at;
        click(list(R.id.sublist), 1);
        assertEquals("The offline-only period is over. Uncheck Offline only to play again.", message());
        // The refused track leaves the playing one as it was.
        assertEquals(before, Player.at);
        assertEquals("Sunrise", text(activity, R.id.titleText));
        ok();

        int signIns = Collections.frequency(server.log, "Req=Login");
        toggleOfflineOnly();
        waitFor("signed in again", () -> Collections.frequency(server.log, "Req=Login") == signIns + 1, 5000);
        waitFor("search again", () -> activity.findViewById(R.id.query).isEnabled(), 5000);
        assertTrue(activity.findViewById(R.id.search_button).isEnabled());
    }
}
