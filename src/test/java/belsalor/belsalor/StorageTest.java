/*
 * Feeds storage states to the running activity and checks how the app reacts. Unmounted storage,
 * or too little free space, puts Cache in offline mode and refuses playback with a message. Enough
 * free space ends offline mode. A removal seen only on resume turns offline mode on again.
 */
package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import _4m.app.Cache;
import _4m.app.DownloadTrack;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /** The storage changes as the device reports it. */
    static void storage(String state, int freeBlocks, String broadcast) throws Exception {
        ShadowEnvironment.setExternalStorageState(state);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, freeBlocks, freeBlocks);
        controller.get().sendBroadcast(new Intent(broadcast, Uri.fromFile(Environment.getExternalStorageDirectory())));
        Start.pump(100);
    }

    @Test
    public void unmountedOrFullStorageKeepsTheAppOffline() throws Exception {
        MainActivity activity = signedIn();
        SearchTest.search(activity, "tide");
        ListView results = list(R.id.primary_list);
        SearchTest.listShows(results, 1);

        storage(Environment.MEDIA_UNMOUNTED, 250000, Intent.ACTION_MEDIA_UNMOUNTED);
        assertTrue(Cache.offlineMode);
        // Preloading is turned on along with offline mode, and it is off again once storage is
        // usable.
        assertTrue(DownloadTrack.preloading);
        click(results, 0);
        assertEquals("Storage is not available.", message());
        ok();

        // Mounted again but nearly full, offline mode stays on and the refusal message changes.
        storage(Environment.MEDIA_MOUNTED, 2560, Intent.ACTION_MEDIA_MOUNTED);
        assertTrue(Cache.offlineMode);
        activity.getTabHost().setCurrentTabByTag("sear");
        click(results, 0);
        assertEquals("Too little free storage.", message());
        ok();

        storage(Environment.MEDIA_MOUNTED, 250000, Intent.ACTION_MEDIA_MOUNTED);
        assertFalse(Cache.offlineMode);
        assertFalse(DownloadTrack.preloading);
        activity.getTabHost().setCurrentTabByTag("sear");
        play(results, 0, "Tide");

        // without a broadcast, the check on resume finds it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        controller.pause().resume();
        assertTrue(Cache.offlineMode);
    }
}
