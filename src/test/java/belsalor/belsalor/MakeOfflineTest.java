package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import _4m.app.Cache;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class MakeOfflineTest {
    /**
     * Appends the row's state image, or 0 when the image is hidden, only when it differs from the
     * last entry; frames showing added, added, download, done give [added, download, done].
     */
    static void note(List<Integer> seen, View row) {
        ImageView state = row.findViewById(R.id.imgState);
        int shown = state.getVisibility() == View.VISIBLE ? image(state) : 0;
        if (seen.isEmpty() || seen.get(seen.size() - 1) != shown) seen.add(shown);
    }

    @Test
    public void makeOfflineDownloadsTheTracksInTheBackground() throws Exception {
        signedIn();
        server.bytesPerSecond = 65536;
        makeOffline(0);
        List<Integer> track = new ArrayList<>(), playlist = new ArrayList<>();
        note(playlist, (View) playlists().getAdapter().getItem(0));
        PlaylistsTest.open(0);
        ListView tracks = list(R.id.sublist);
        waitFor("all kept", () -> {
            note(track, (View) tracks.getAdapter().getItem(2));
            note(playlist, (View) playlists().getAdapter().getItem(0));
            return cached("1005", "P1");
        }, 20000);
        // After the last track is kept, a pause lets the rows take their done state before the
        // final notes.
        Start.pump(300);
        note(track, (View) tracks.getAdapter().getItem(2));
        note(playlist, (View) playlists().getAdapter().getItem(0));
        assertEquals(List.of(R.drawable.download_added, R.drawable.download, R.drawable.download_done), track);
        assertEquals(List.of(R.drawable.download_added, R.drawable.download, R.drawable.download_done), playlist);
        assertTrue(server.log.contains("Segment 1003 3 160"));
        assertEquals(null, Player.cTrack);

        Map<Object, Object> slots = new HashMap<>(Cache.trackSlots);
        assertEquals(3, slots.size());
        restart();
        assertTrue(Cache.isOffline("P1"));
        assertEquals(slots, new HashMap<>(Cache.trackSlots));
    }
}
