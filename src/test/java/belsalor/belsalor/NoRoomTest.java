package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import _4m.app.Cache;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class NoRoomTest {
    @Test
    public void tooLittleRoomShowsItsMessageInsteadOfDownloading() throws Exception {
        signedIn();
        // With 4096-byte blocks, 1000 free blocks are about 4 MB, too little for the playlist.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 1000, 1000);
        makeOffline(0);
        assertEquals("There is no room for this playlist.", message());
        assertFalse(Cache.isOffline("P1"));
    }
}
