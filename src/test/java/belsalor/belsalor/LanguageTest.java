package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;

import android.widget.Spinner;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @Test
    public void theOtherLanguageShowsAtTheNextStart() throws Exception {
        MainActivity activity = signedIn();
        activity.getTabHost().setCurrentTabByTag("sett");
        // Row 4 of the settings list holds the language spinner, whose first entry is English.
        Spinner languages = row(list(R.id.listView1), 4).findViewById(R.id.spinner1);
        assertEquals("English", languages.getSelectedItem());
        languages.setSelection(1);
        Start.pump(100);
        assertEquals("The language changes at the next start.", message());
        ok();

        activity = restart();
        TabWidget tabs = activity.getTabHost().getTabWidget();
        String[] titles = {"Playlisty", "Hledání", "Přehrávač", "Nastavení"};
        for (int i = 0; i < 4; i++)
            assertEquals(titles[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
        // After the restart the playlists load again, so the list is polled until its three rows
        // exist.
        waitFor("playlists", () -> playlists().getCount() == 3, 8000);
        assertEquals("Aktuální playlist", text(row(playlists(), 1), R.id.title));
    }
}
