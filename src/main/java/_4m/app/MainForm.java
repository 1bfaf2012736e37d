/*
 * Main window layout holding a status line and a level icon, reachable through the static instance
 * field. showLevel turns a number into an icon index by counting how many ascending thresholds it
 * exceeds. showIcon then swaps the icon on the UI thread. refreshStatus builds the status text
 * from the tab name plus playlist or search state. onLayout records the form's width in
 * layoutWidth. bindViews must run before showIcon, setStatusText or refreshStatus, because they
 * use the views it looks up.
 */
package _4m.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import belsalor.belsalor.MainActivity;
import belsalor.belsalor.R;
import belsalor.belsalor.Tick;

/**
 * <p>Trida okna zobrazujiciho hlavni nabidku akci (procedure)</p>
 *
 */
public class MainForm extends LinearLayout {

    /**
     * Atribut pro stavovy text v lisete
     */
    private TextView statusText;
    
    /**
     * Instance hlavniho okna
     */
    public static MainForm instance = null;

    public static boolean paused = false;
    public static Tick ticker = null;
    
    public static int layoutWidth = 0;
    /**
     * Quality of the track being downloaded: true for 96 kb/s, which takes the wide threshold set.
     */
    public static boolean lowBitrate = false;
    /**
     * Each threshold set is ascending with six entries, so showLevel yields levels 0 to 6,
     * matching the seven icons in iconResIds.
     */
    private static int[] wideThresholds = new int[]{0, 96, 105, 115, 126, 189};
    private static int[] narrowThresholds = new int[]{0, 160, 176, 193, 212, 318};
    public final static int[] iconResIds = new int[]{
        R.drawable.mjlogod,
        R.drawable.mjlog0d,
        R.drawable.mjlog1d,
        R.drawable.mjlog2d,
        R.drawable.mjlog3d,
        R.drawable.mjlog4d,
        R.drawable.mjlog5d
    };
    ImageView iconView;
    
    public final void bindViews() {
        this.statusText = (TextView) this.findViewById(R.id.statusText);
        this.findViewById(R.id.status_line_end);
        this.iconView = (ImageView) this.findViewById(R.id.iconView);
    }
   
    public MainForm(Context context, AttributeSet attributes) {
        super(context, attributes);
        MainForm.instance = this;
    }

    /**
     * Zobrazi uroven podle toho, kolik prahovych hodnot hodnota prekrocila
     * @param p hodnota porovnavana s prahy
     * @param isWideMode vyber sady prahu
     */
    public final void showLevel(final int p, boolean isWideMode)
    {
        int[] thresholds = (isWideMode ? MainForm.wideThresholds : MainForm.narrowThresholds);
        int level = 0;
        // Counts the leading thresholds that p exceeds. With the wide set, p=100 passes 0 and 96
        // but not 105, giving level 2 (mjlog1d). p<=0 gives 0, and p above 189 gives 6.
        while (level < thresholds.length && p > thresholds[level])
            level++;
        
        showIcon(level);
    }

    /**
     * Nastavi ikonu odpovidajici zadane urovni
     * @param icon uroven
     */
    public final void showIcon(final int icon)
    {
        // Posted to the UI thread so callers on background threads can use it. setStatusText and
        // refreshStatus are not posted and must be called on the UI thread.
        MainActivity.instance.runOnUiThread(new Runnable()
            {
                public final void run() {
                    iconView.setImageResource(iconResIds[icon]);
                }
            }
        );
    }

    /**
     * Metoda nastavujici stavovy text
     * @param text text
     */
    public final void setStatusText(String text) {
        this.statusText.setText(text);
    }
    
    public final void refreshStatus(String tabname) {
        // By default the tab's title is shown; String.valueOf turns a null title into text rather
        // than failing.
        String text = String.valueOf(MainActivity.tabTitles.get(tabname));
        if (tabname.equals("plst")) {
            if (!PlaylistsForm.instance.collapsed)
                text = PlaylistsForm.instance.getCurrentName();
        }
        else if (tabname.equals("sear")) {
            // A search tab of -1 keeps the default title. Tab 0 shows "Search: query" only when
            // the query is non-empty. Other tabs show "Albums" or "Artists" plus the query while
            // the primary list is visible, or the selected item otherwise.
            if (SearchForm.tab != -1) {
                if (SearchForm.tab == 0) {
                    if (SearchForm.query != null && SearchForm.query.length() > 0)
                        text = (MainActivity.resources.getString(R.string.search) + ": " + SearchForm.query);
                } else {
                    if (SearchForm.instance.primaryVisible) {
                        switch (SearchForm.tab) {
                        case 1: text = MainActivity.resources.getString(R.string.albums); break;
                        case 2: text = MainActivity.resources.getString(R.string.artists); break;
                        }
                        text = text + ": " + SearchForm.query;
                    } else {
                        text = SearchForm.selectedItem;
                    }
                }
            }
        }
            
        statusText.setText(text);
    }
    
    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // The width is stored only when the layout bounds actually changed.
        if (changed)
            MainForm.layoutWidth = right - left;
    }
    
}
