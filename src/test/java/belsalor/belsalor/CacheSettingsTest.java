package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import _4m.app.Cache;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class CacheSettingsTest {
    /**
     * Reads the subtitle text of one settings row; in this test row 5 holds the bar and rows 6 to
     * 9 the sizes.
     */
    static String subtitle(ListView settings, int position) {
        return text(row(settings, position), R.id.subtitle);
    }

    @Test
    public void theCacheSizeBarTheSizeRowsAndClear() throws Exception {
        MainActivity activity = signedIn();
        PlaylistsTest.open(0);
        play(list(R.id.sublist), 0, "Sunrise");
        play(list(R.id.sublist), 1, "Dusk");
        assertEquals(2, Cache.trackOrder.size());

        activity.getTabHost().setCurrentTabByTag("sett");
        ListView settings = list(R.id.listView1);
        SeekBar bar = (SeekBar) ((ViewGroup) row(settings, 5)).getChildAt(1);
        // The asserted limits are linear in the bar position: 0 gives 50 MB, 1 gives 810 MB, and
        // 0.5 gives 50 + 760 / 2 = 430 MB.
        touchSeekBar(bar, 0.5f);
        assertEquals(430, Cache.cacheLimitMb);
        assertEquals("430 MB", subtitle(settings, 5).trim());
        touchSeekBar(bar, 1f);
        assertEquals(810, Cache.cacheLimitMb);
        touchSeekBar(bar, 0f);
        assertEquals(50, Cache.cacheLimitMb);
        assertEquals("1024 MB", subtitle(settings, 9));
        assertEquals("976 MB", subtitle(settings, 8));
        assertEquals(Cache.usedMbTotal() + " MB", subtitle(settings, 7));
        assertEquals(Cache.mbForBlocks(Cache.cacheUsed) + " MB", subtitle(settings, 6));

        row(settings, 10).findViewById(R.id.button1).performClick();
        AlertDialog confirm = (AlertDialog) dialog();
        assertEquals("Clear the cache?", ((android.widget.TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The clear finishes asynchronously, so the test polls; of the two played tracks only one
        // stays in the order, and below 1001 no longer loads while 1003 still does.
        waitFor("trimmed", () -> Cache.trackOrder.size() == 1, 5000);
        waitFor("progress closed", () -> !dialog().isShowing(), 3000);
        boolean progressShown = false;
        // The progress dialog may already be closed by now, so it is looked for among every dialog
        // shown during the test rather than through dialog().
        for (Dialog shown : ShadowDialog.getShownDialogs()) progressShown |= shown instanceof ProgressDialog;
        assertTrue(progressShown);
        assertNull(Cache.loadSegment("1001", 0, false));
        assertNotNull(Cache.loadSegment("1003", 0, false));

        // a 512 GB card: the whole bar still maps onto its limit
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 134217728, 134217728, 134217728);
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        // Lets the broadcast be handled before the bar is touched again.
        Start.pump(100);
        touchSeekBar(bar, 1f);
        assertEquals(419430, Cache.cacheLimitMb);
    }
}
