/*
 * Checks Cache.checkTrial. It passes with trialStart at -1 and passes with an ordinary clock. It
 * ends the trial, with a message, when the clock went back since the last check, and the trial
 * stays ended afterwards.
 */
package _4m.app;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrialTest {
    static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void theTrialShortensWhenTheClockMovesBackAndStaysOver() throws Exception {
        start();
        long now = System.currentTimeMillis();
        Cache.trialStart = -1;
        assertTrue(Cache.checkTrial());

        // Ten days in, with the last check one day ago, the trial still passes.
        Cache.trialStart = now - 10 * DAY;
        Cache.lastClock = now - DAY;
        assertTrue(Cache.checkTrial());

        // the clock was set 25 days back since the last check: the period lost those days
        Cache.trialStart = now - 10 * DAY;
        // The last check lies 25 days ahead of now. Ten days used plus the 25 lost exceed the
        // period, so trialStart becomes -2.
        Cache.lastClock = now + 25 * DAY;
        assertFalse(Cache.checkTrial());
        assertEquals(-2, Cache.trialStart);
        assertEquals("The offline-only period is over. Uncheck Offline only to play again.", message());
        ok();
        // Once ended, the trial stays ended even when the last check lies in the past.
        Cache.lastClock = now - 40 * DAY;
        assertFalse(Cache.checkTrial());
        ok();
    }
}
