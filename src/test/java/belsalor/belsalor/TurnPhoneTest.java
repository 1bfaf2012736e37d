/*
 * Plays a track and turns the device to landscape through a configuration change. It waits for the
 * three tracks to show again, then checks that tapping another track plays sound.
 */
package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TurnPhoneTest {
    @Test
    public void aTrackTappedAfterTurningThePhonePlays() throws Exception {
        signedIn();
        PlaylistsTest.open(0);
        play(list(R.id.sublist), 0, "Sunrise");

        RuntimeEnvironment.setQualifiers("+land");
        // The Configuration is copied from the resources after setQualifiers, so it carries the
        // landscape orientation asserted next.
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, controller.get().getResources().getConfiguration().orientation);
        waitFor("the tracks after turning", () -> list(R.id.sublist) != null && list(R.id.sublist).getCount() == 3, 8000);
        play(list(R.id.sublist), 1, "Dusk");
        assertTrue(sound(played()));
    }
}
