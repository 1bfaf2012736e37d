/*
 * Builds and drives a settings screen: a ListView whose rows are created on demand by createItem
 * and cached by the inner adapter, with each row's kind picked through the order table. Nearly all
 * state is static, so worker threads and other screens can update rows through the refresh and set
 * methods. Those methods post view changes to the UI thread and skip any row whose view is still
 * null. Row handlers write choices back into static flags and Cache fields, and the cache checkbox
 * and download button start or cancel downloads on worker threads. The constructor must run and
 * init must be called before rows are built, since createItem uses the stored context and padding.
 */
package _4m.app;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import belsalor.belsalor.DialogOnClickListener;
import belsalor.belsalor.ListItemCheckboxView;
import belsalor.belsalor.ListItemView;
import belsalor.belsalor.MainActivity;
import belsalor.belsalor.Player;
import belsalor.belsalor.R;

/**
 * One instance is assumed: each constructor call overwrites the static context and instance, so a
 * second inflation repoints every static reference.
 */
public class SettingsForm extends LinearLayout {

    ListView listView;
    SettingsForm.ListAdapter adapter;

    /**
     * Context from the latest constructor call, used by the static createItem and inflate helpers
     * to build every row.
     */
    private static Context context;
    public static boolean secondOptionChecked;
    public static boolean firstOptionChecked;
    /**
     * Current sort value; it must equal one element of values, and the same index in entries gives
     * the label the spinner shows.
     */
    public static String selectedValue;
    public static String[] entries;
    public static String[] values;
    public static String label = null;

    /**
     * True while a download runs; change it through setDownloading so the download button text
     * follows it.
     */
    public static boolean downloading = false;

    private static Button downloadButton;
    private static Button clearButton;
    /**
     * These row views stay null until their row is first built, which is why every refresh method
     * checks for null before writing.
     */
    static ListItemView sizeView;
    static ListItemView songCountView;
    static ListItemView totalView;
    private static SeekBar cacheSeekBar = null;
    public static CheckBox cacheCheckBox;
    static ListItemView trackCountView;
    static ListItemView cacheSizeView;
    private static int padding;
    /**
     * Set to true when the user clears the cache checkbox, just before DownloadData.requestInit is
     * called.
     */
    public static boolean cacheLimitChecked = false;
    /**
     * One-shot flag: setCacheChecked raises it, and the cache checkbox listener clears it and
     * ignores that one event.
     */
    public static boolean suppressCacheListener = false;

    /**
     * Maps list position to row kind (the createItem case). For example, position 0 shows case 7
     * (the low quality streaming checkbox) and position 9 shows case 0 (the total size row).
     */
    private static int[] order = new int[] {7, 8, 5, 6, 9, 3, 4, 1, 2, 0, 10};

    /**
     * Indexed by list position, not by row kind; a true entry makes getItem rebuild that row on
     * every request instead of reusing the cached view.
     */
    public static final boolean[] loaded = new boolean[] {false, false, false, false, false, false, false, false, false, false, false};

    public static SettingsForm instance;

    public SettingsForm(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Stored statically so the static createItem and helpers can build views without an
        // instance.
        SettingsForm.context = context;
        SettingsForm.instance = this;
    }

    public final void init()
    {
        listView = (ListView)findViewById(R.id.listView1);
        listView.setDivider(MainActivity.resources.getDrawable(R.drawable.div));
        listView.setDividerHeight(2);
        // A fully transparent cache hint keeps the list from painting a solid background colour
        // behind rows while it scrolls.
        listView.setCacheColorHint(0x00000000);
        adapter = new SettingsForm.ListAdapter(order);
        // runOnUiThread runs this at once when called on the UI thread and queues it otherwise.
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listView.setAdapter(adapter);
            }
        });

        int dpi = this.getResources().getDisplayMetrics().densityDpi;
        // Converts 10 dp to pixels for the button rows, for example 10 * 320 / 160 = 20 px on a
        // 320 dpi screen.
        padding = 10 * dpi / 160;
    }

    /**
     * Builds a fresh view for one list position and stores it in the matching static field, so
     * later refresh calls update this view. The label and size rows post their first subtitle
     * through a refresh helper, so the text arrives just after the view is returned.
     */
    static View createItem(int position) {
        View result = null;
        // position is translated through order, so the case labels below are row kinds, not list
        // positions.
        switch (order[position]) {
            case 0:
                totalView = new ListItemView(context, MainActivity.resources.getString(R.string.Total), "", -1, -1);
                totalView.setFocusable(false);
                refreshTotalSize();
                result = totalView;
                break;
            case 1:
                songCountView = new ListItemView(context, MainActivity.resources.getString(R.string.content), "", -1, -1);
                songCountView.setFocusable(false);
                refreshSongCount();
                result = songCountView;
                break;
            case 2:
                sizeView = new ListItemView(context, MainActivity.resources.getString(R.string.Free), "", -1, -1);
                sizeView.setFocusable(false);
                refreshSizeView();
                result = sizeView;
                break;
            case 3:
                LinearLayout cacheLayout = new LinearLayout(context);
                cacheLayout.setOrientation(LinearLayout.VERTICAL);
                cacheSizeView = new ListItemView(context, MainActivity.resources.getString(R.string.Cache_size), "", -1, -1);
                cacheSizeView.setFocusable(false);
                cacheSeekBar = new SeekBar(context);
                cacheSeekBar.setProgressDrawable(MainActivity.resources.getDrawable(R.drawable.my_seek_progress));
                cacheSeekBar.setThumb(MainActivity.resources.getDrawable(R.drawable.thumb));
                cacheSeekBar.setPadding(30, 0, 30, 0);
                // Progress runs from 0 to 10000 and is mapped linearly onto the range from 50 MB
                // up to Cache.freeLimitMb.
                cacheSeekBar.setMax(10000);
                cacheSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        if (!Cache.offlineMode) {
                            // b is true only for user drags; when updateSeekBar sets the progress,
                            // the limit it already holds is kept and only rounded and shown.
                            if (b) {
                                // The long cast keeps the product from overflowing int. With
                                // freeLimitMb 1050 and i 3333, this gives 50 + 1000 * 3333 / 10000
                                // = 383.
                                Cache.cacheLimitMb = 50 + (int) ((long) (Cache.freeLimitMb - 50) * i / 10000);
                            }
                            // Rounds the limit down to a multiple of 10 MB, for example 383
                            // becomes 380.
                            Cache.cacheLimitMb -= Cache.cacheLimitMb % 10;
                            showProgress(Cache.cacheLimitMb);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Trimming runs once per release rather than on every progress step, and
                        // it runs off the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Cache.trimToLimit(0);
                            }
                        }).start();
                    }
                });
                cacheLayout.addView(cacheSizeView);
                cacheLayout.addView(cacheSeekBar);
                // Sets the starting position from the current limit; the change reaches
                // onProgressChanged with b false.
                SettingsForm.updateSeekBar();
                result = cacheLayout;
                break;
            case 4:
                trackCountView = new ListItemView(context, MainActivity.resources.getString(R.string.songsInCacheColon), "", -1, -1);
                trackCountView.setFocusable(false);
                trackCountView.setFocusableInTouchMode(false);
                refreshTrackCount();
                result = trackCountView;
                break;
            case 5:
                ListItemCheckboxView c = new ListItemCheckboxView(context, MainActivity.resources.getString(R.string.cacheLimitCheckbox), Cache.limitExceeded);
                cacheCheckBox = c.checkBox;
                // The box can only be used once DownloadData.userClassId is known.
                cacheCheckBox.setEnabled(DownloadData.userClassId != null);
                result = c;
                cacheCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (suppressCacheListener) { // skip the change made by setCacheChecked
                            suppressCacheListener = false;
                            return;
                        }
                        // Checking the box while offline with unwritable storage is refused. No
                        // Cache state changes, and the dialog's button unchecks the box again
                        // through setCacheChecked.
                        if (b && Cache.offlineMode && !Cache.storageWritable) {
                            MainActivity.showQuestion(MainActivity.resources.getString(R.string.FreeSpaceQuestionTitleShort),
                                    MainActivity.resources.getString(R.string.CantUseMemory),
                                    new DialogOnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            setCacheChecked(false);
                                        }
                                    });
                            return;
                        }
                        Cache.limitExceeded = b;
                        if (b) {
                            Cache.resetTimers();
                        } else {
                            Cache.clearTimes();
                        }
                        // Cancelling a download or requesting data happens on a new thread, and
                        // list refreshes are posted back to the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (Cache.limitExceeded) {
                                    if (downloading) { // mark the current track and cancel its download
                                        if (DownloadTrack.current != null) {
                                            if (!DownloadTrack.current.playing) {
                                                // Unless the track is playing, element 6 of its
                                                // track record is set to "1" before its download is
                                                // cancelled.
                                                PlaylistsForm.instance.findPlaylist(DownloadTrack.current.playlistId)
                                                        .findTrack(DownloadTrack.current.trackId)[6] = String.valueOf(1);
                                            }
                                            DownloadTrack.worker2.cancel();
                                        }
                                        MainActivity.instance.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                SearchForm.instance.clearResults();
                                                PlaylistsForm.instance.refreshSelectedTracks();
                                                PlaylistsForm.instance.refreshAll();
                                            }
                                        });
                                    }
                                } else {
                                    SettingsForm.cacheLimitChecked = true;
                                    DownloadData.requestInit();
                                }
                                // Reached on both branches, and it runs on the worker thread.
                                SearchForm.instance.refreshStatus();
                            }
                        }).start();
                    }
                });
                break;
            case 6:
                result = inflateButtonRow();
                downloadButton = findButton(result);
                // Applies the current download flag to the new button's text.
                setDownloading(downloading);
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (downloading) {
                            // Stopping also clears the stored user class id, name and password, so
                            // the next press goes through dialog 3 again instead of requestInit.
                            cancelDownload();
                            DownloadData.userClassId = null;
                            DownloadData.userName = "";
                            DownloadData.userPassword = "";
                        } else {
                            if (DownloadData.userClassId == null) {
                                MainActivity.instance.showDialog(3);
                            } else {
                                DownloadData.requestInit();
                            }
                        }
                    }
                });
                downloadButton.setPadding(padding, 0, padding, 0);
                break;
            case 7:
                // The checkbox rows for cases 7 and 8 write straight into the static flags and
                // start from their current values.
                ListItemCheckboxView firstOptionItem = new ListItemCheckboxView(context, MainActivity.resources.getString(R.string.low_quality_streaming), firstOptionChecked);
                result = firstOptionItem;
                firstOptionItem.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        firstOptionChecked = b;
                    }
                });
                break;
            case 8:
                ListItemCheckboxView secondOptionItem = new ListItemCheckboxView(context, MainActivity.resources.getString(R.string.low_quality_offline), secondOptionChecked);
                result = secondOptionItem;
                secondOptionItem.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        secondOptionChecked = b;
                    }
                });
                break;
            case 9:
                result = LayoutInflater.from(context).inflate(R.layout.spinner, null);
                Spinner s = (Spinner) result.findViewById(R.id.spinner1);
                s.setPrompt(MainActivity.resources.getString(R.string.Sort));
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_row, entries);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                s.setAdapter(adapter);
                boolean found = false;
                int i = 0;
                // Linear search for the index of selectedValue in values. selectedValue must be
                // non-null and present, because the loop stops only on a match. For values {"a",
                // "b"} and selectedValue "b", i ends at 1.
                while (!found) {
                    found = selectedValue.equals(values[i]);
                    if (!found) i++;
                }
                s.setSelection(i);
                s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        String lastValue = selectedValue;
                        selectedValue = (String) values[i];
                        // The spinner can report its initial selection here, so the question is
                        // shown only when the value actually changes.
                        if (!lastValue.equals(selectedValue)) {
                            MainActivity.showQuestion(MainActivity.resources.getString(R.string.Sort), MainActivity.resources.getString(R.string.settings_sort_changed), null);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                break;
            case 10:
                result = inflateButtonRow();
                Button clearButton = findButton(result);
                clearButton.setText(MainActivity.resources.getString(R.string.Clear));
                SettingsForm.clearButton = clearButton;
                clearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Cache.showLowSpaceDialog();
                    }
                });
                clearButton.setPadding(padding, 0, padding, 0);
                break;
        }
        // Falls back to an empty view so the adapter never caches or returns null for a kind
        // without a case.
        return result == null ? new View(context) : result;
    }

    private static Button findButton(View result) {
        Button button = (Button) result.findViewById(R.id.button1);
        return button;
    }

    /**
     * Can be called before the button row exists: the flag is stored, and case 6 applies it to the
     * text when the row is built.
     */
    public static void setDownloading(boolean value) {
        downloading = value;
        if (downloadButton != null) {
            if (downloading) {
                downloadButton.setText(R.string.Stop);
            } else {
                downloadButton.setText(R.string.Download);
            }
        }
    }

    /**
     * Cancels on a new thread because waitForStop and awaitCancel wait for playback and the
     * download to end. It cancels the download worker and any playback first, then waits for both,
     * and only then resets the screens and storage on the UI thread.
     */
    public static void cancelDownload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MainActivity.showMessage(MainActivity.resources.getString(R.string.Wait), MainActivity.resources.getString(R.string.cancelling));
                if (DownloadTrack.current != null) {
                    DownloadTrack.worker2.cancel();
                }
                if (Player.cTrack != null) {
                    Player.instance.rsCancel();
                }
                Player.instance.waitForStop();
                if (DownloadTrack.worker2 != null) {
                    DownloadTrack.worker2.awaitCancel();
                }
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PlayerForm.resetView();
                        PlaylistsForm.instance.clearLists();
                        SearchForm.instance.clearResults();
                        setDownloading(false);
                        SearchForm.instance.refreshStatus();

                        // limitExceeded is cleared directly because setCacheChecked suppresses the
                        // listener that would otherwise update it; the box is then disabled until
                        // a new user class id exists.
                        Cache.limitExceeded = false;
                        setCacheChecked(false);
                        if (cacheCheckBox != null) {
                            cacheCheckBox.setEnabled(false);
                        }
                        MainActivity.clearStorage();
                    }
                });
            }
        }).start();
    }

    /**
     * Shows a megabyte count under the cache size row; it can be called from any thread.
     */
    public static void showProgress(final int i) {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cacheSizeView != null) {
                    cacheSizeView.setSubtitle(i + " " + MainActivity.resources.getString(R.string.mb));
                }
            }
        });
    }

    public static void setCacheChecked(boolean b) {
        if (cacheCheckBox != null) {
            // The flag is set only when the box exists and changes; otherwise a stale flag would
            // swallow the next real user change.
            suppressCacheListener = cacheCheckBox.isChecked() != b;
            cacheCheckBox.setChecked(b);
        }
    }

    public static void refreshTrackCount() {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (trackCountView != null) {
                    // Cache.cacheUsed is counted in blocks and converted to megabytes for display.
                    trackCountView.setSubtitle(Cache.mbForBlocks(Cache.cacheUsed) + " " + MainActivity.resources.getString(R.string.mb));
                }
            }
        });
    }

    public static void refreshSongCount() {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (songCountView != null) {
                    int usedMbTotal = 0;
                    // When storage is not writable, the row shows 0 MB without asking Cache for
                    // the used total.
                    if (Cache.storageWritable) {
                        usedMbTotal = Cache.usedMbTotal();
                    }
                    songCountView.setSubtitle("" + usedMbTotal + " " + MainActivity.resources.getString(R.string.mb));
                }
            }
        });

    }

    public static void refreshSizeView() {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sizeView != null) {
                    sizeView.setSubtitle("" + Cache.availableMb() + " " + MainActivity.resources.getString(R.string.mb));
                }
            }
        });
    }

    /**
     * Recomputes the size limits and then refreshes every size row. For example, totalMb 1000
     * gives freeLimitMb 800. If cacheLimitMb is still -2, it becomes 25 * 800 / 100 = 200.
     */
    public static void updateCacheLimits() {
        Cache.freeLimitMb = 80 * Cache.totalMb() / 100;
        if (Cache.cacheLimitMb == -2 && Cache.freeLimitMb > 50) {
            Cache.cacheLimitMb = 25 * Cache.freeLimitMb / 100;
        }
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateSeekBar();
            }
        });
        refreshTrackCount();
        refreshSongCount();
        refreshSizeView();
        refreshTotalSize();
    }

    /**
     * Touches the seek bar directly, so it must run on the UI thread, as it does from createItem
     * and updateCacheLimits. A limit of 50 MB or less, or offline mode, shows position 0 and 0 MB.
     */
    public static void updateSeekBar() {
        if (cacheSeekBar != null) {
            if (Cache.cacheLimitMb > 50 && !Cache.offlineMode) {
                // Inverse of the drag mapping: with cacheLimitMb 200 and freeLimitMb 800, progress
                // is 10000 * 150 / 750 = 2000. The long keeps the product in range.
                cacheSeekBar.setProgress((int) (10000L * (Cache.cacheLimitMb - 50) / (Cache.freeLimitMb - 50)));
                showProgress(Cache.cacheLimitMb);
            } else {
                cacheSeekBar.setProgress(0);
                showProgress(0);
            }
        }
    }


    private static void refreshTotalSize() {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (totalView != null) {
                    totalView.setSubtitle(Cache.totalMb() + " " + MainActivity.resources.getString(R.string.mb));
                }
            }
        });
    }

    /**
     * Both button rows (download and clear) use this layout, inflated without a parent, and
     * findButton fetches its button.
     */
    private static View inflateButtonRow() {
        return LayoutInflater.from(context).inflate(R.layout.button_row, null);
    }

    /**
     * Caches one view per position and asks createItem for a view only when the position has none
     * yet or is flagged in loaded.
     */
    class ListAdapter extends BaseAdapter {

        /**
         * Built views by position; entries stay null until getView first asks for them.
         */
        private View[] views;
        private int count;
        private int[] items;

        public ListAdapter(int[] items) {
            this.items = items;
            count = this.items.length;
            views = new View[count];
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int nPos, View convertView, ViewGroup parent) {
            // convertView is ignored: each position always gets its own cached view, because rows
            // differ in type.
            View result = (View) getItem(nPos);

            if (result == null) {
                result = views[nPos] = createItem(nPos);
            }
            return result;
        }

        // Rows flagged in "loaded" are rebuilt on every request
        @Override
        public Object getItem(int position) {
            if (loaded[position]) {
                // Rebuilding also reassigns the row's static field (for example cacheSeekBar), so
                // later refreshes target the new view.
                views[position] = createItem(position);
            }
            return views[position];
        }
    }
}
