/*
 * Parses XML search responses into lists of tracks, distinct albums and distinct participants, and
 * shows them in two stacked lists that slide over each other. A query goes through search(), which
 * clears earlier results and starts the download. parseAndCount then appends each response's rows
 * to the instance lists, and the tab buttons copy those lists into adapters through
 * showPrimaryResults or showSecondaryResults. showSearchFirstTab and showSearchSecondTab put the
 * static arrays filled by parseSearchResults on the primary list. Much of the state is static
 * (tab, selection indices, the single instance), so row highlighting and refreshAdapters only act
 * while adapterTab equals tab.
 */
package _4m.app;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;

import belsalor.belsalor.MainActivity;
import belsalor.belsalor.Player;
import belsalor.belsalor.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A layout built from XML through the two-argument constructor; initViews must run before any
 * method that touches the buttons, lists or text fields, since they are only looked up there.
 */
public class SearchForm extends RelativeLayout{
    private Button firstButton;
    private Button secondButton;
    private Button thirdButton;
    TextView statusText;
    EditText queryEdit;
    ListView primaryList;
    ListView secondaryList;
    ListSearchAdapter primaryAdapter;
    ListSearchAdapter secondaryAdapter;
    /**
     * Number of entries added to each result kind; parseAndCount stops adding a kind at 500, and
     * clearResults sets all three back to zero.
     */
    private int trackCount;
    private int albumCount;
    private int participantCount;
    /**
     * Set true when the secondary list has slid in and when the albums or artists tab is picked,
     * and false when the primary list is shown or the tracks tab is picked.
     */
    public boolean primaryVisible = true;
    GestureDetector gestureDetector;
    private OnTouchListener touchListener;
    /**
     * True from the start to the end of a slide animation; while set, the secondary list ignores
     * clicks and swallows the back key.
     */
    boolean animating = false;
    /**
     * The four track lists are parallel: index i in each holds the title, track id, "participant |
     * product" subtitle and product id of the same row.
     */
    ArrayList titles = new ArrayList();
    ArrayList trackIds = new ArrayList();
    ArrayList subtitles = new ArrayList();
    ArrayList productIds = new ArrayList();
    /**
     * albumNames, seenProductIds and artistNames grow together, one entry per distinct
     * ProductClassID, so a secondary-list position indexes all three alike.
     */
    ArrayList albumNames = new ArrayList();
    private ArrayList seenProductIds = new ArrayList();
    ArrayList artistNames = new ArrayList();
    /**
     * participantNames and seenParticipantClassIds grow together, one entry per distinct
     * ParticipantClassID.
     */
    ArrayList participantNames = new ArrayList();
    private ArrayList seenParticipantClassIds = new ArrayList();
    public static String query;
    /**
     * Raised by the query field and the search button just before the system search is requested.
     */
    public static boolean searchRequested = false;
    private Context context;
    /**
     * -1 while the controls are disabled; otherwise 0, 1 or 2 for the tracks, albums and artists
     * buttons.
     */
    static int tab = -1;
    public static int selectedPosition = -1;
    /**
     * The tab that was active when a primary-list row was played; highlighting and refreshAdapters
     * only act while it equals tab.
     */
    public static int adapterTab = -1;
    public static int playingIndex = -1;
    public static int clickedIndex = -1;
    /**
     * The most recently constructed form; the static refreshAdapters works through it.
     */
    public static SearchForm instance;
    public static String selectedItem;
    
    /**
     * Shows parallel title and optional subtitle arrays; getItem returns null, so callers work
     * from the row position.
     */
    static class ListSearchAdapter extends BaseAdapter{
        static class ViewHolder{
            ImageView icon;
            TextView titleText;
            TextView subtitleText;
            ImageView playingIcon;
        }
        
        private String[] titles;
        private String[] subtitles;
        private int iconResId;
        private boolean highlightSelected;
        private LayoutInflater inflater;
        
        /**
         * itemTitles must not be null; iconId -1 means rows show no icon.
         */
        public ListSearchAdapter(Context context, String[] itemTitles,
            String[] itemSubtitles, int iconId, boolean highlight){
            titles = itemTitles;
            if (itemSubtitles != null)
                subtitles = itemSubtitles;
            else
                subtitles = new String[itemTitles.length];
            subtitles = itemSubtitles;
            iconResId = iconId;
            highlightSelected = highlight;
            inflater = LayoutInflater.from(context);
            if (iconId != -1){
                BitmapFactory.decodeResource(MainActivity.resources, iconResId);
            }
            
        }
        
        public int getCount(){
            return titles.length;
        }

        public Object getItem(int arg0){
            return null;
        }

        public long getItemId(int pos){
            return pos;
        }

        /**
         * Reuses a recycled row by taking its ViewHolder from the tag, so the child lookups run
         * only when a row is first inflated.
         */
        public View getView(final int pos, View view, ViewGroup viewGroup){
            final ViewHolder holder;
            if (view == null){
                view = inflater.inflate(R.layout.list_item_search, null);
                holder = new ViewHolder();
                holder.titleText = (TextView)view.findViewById(R.id.title);
                holder.subtitleText = (TextView)view.findViewById(R.id.subtitle);
                holder.icon = (ImageView)view.findViewById(R.id.icon);
                holder.playingIcon = (ImageView)view.findViewById(R.id.playing);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }
            
            // A given adapter has one icon id for all rows, so a hidden icon is never shown again
            // on a recycled row of the same adapter.
            if (iconResId != -1){
                holder.icon.setImageResource(iconResId);
            } else {
                holder.icon.setVisibility(android.view.View.GONE);
            }
            // mark the row of the item that is currently playing
            boolean highlightAnim =
                (adapterTab == tab)
                && (highlightSelected
                    ? playingIndex == pos
                    : ((playingIndex == clickedIndex)
                        && (pos == selectedPosition)));
            // Example: a highlighting adapter with tab 1, adapterTab 1 and playingIndex 3 marks
            // row 3; a non-highlighting adapter marks row selectedPosition only when playingIndex
            // equals clickedIndex.
            holder.playingIcon.setVisibility(highlightAnim? android.view.View.VISIBLE 
                                                          : android.view.View.GONE);
            // A null array hides the subtitle line; otherwise the subtitle array needs at least as
            // many entries as there are titles.
            if (subtitles != null)
                holder.subtitleText.setText(subtitles[pos]);
            holder.subtitleText.setVisibility(
                subtitles != null? android.view.View.VISIBLE : android.view.View.GONE);
            holder.titleText.setText(titles[pos]);
            return view;
        }
    }
    
    /**
     * Turns a rightward fling on the primary list into a slide back to the secondary list.
     */
    class MyGestureDetector extends SimpleOnGestureListener
    {
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            boolean result = false;
            // On the tracks tab only the primary list is in use, so a fling does nothing.
            if (!(tab == 0))
            {
                // horizontal swipe distance as a percentage of the layout width
                float direction = ((e2.getX() - e1.getX()) * 100) / MainForm.layoutWidth;
                // Example: layoutWidth 480 and a 120 px fling to the right gives 25, which is
                // above 20 and slides back; any leftward fling is negative and is ignored.
                if (direction > 20)
                {
                    showSearchList();
                    result = true;
                }
            }
            return result;
        }
    }
    
    /**
     * Snapshot arrays filled when a primary-list row is clicked, just before
     * Player.playSearchResult is called.
     */
    public static String[] trackIds2;
    public static String[] titles2;
    public static String[] subtitles2;
    public static String[] productIds2;
    /**
     * Replaced as a whole by each parseSearchResults call.
     */
    public static String[] searchTrackIds;
    public static String[] searchTitles;
    public static String[] searchSubtitles;
    public static String[] searchProductIds;
    
    /**
     * Reads each "row" start tag into local lists and only then publishes them to the static
     * arrays. Example: Title "X" with VersionTitle "Live" becomes "Live - X".
     */
    public static void parseSearchResults(String text)
    {
        ArrayList _titles = new ArrayList();
        ArrayList _trackIds = new ArrayList();
        ArrayList _subtitles = new ArrayList();
        ArrayList _productIds = new ArrayList();
        
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Attributes are looked up in the namespace of the row element itself.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(text));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                if (eventType == XmlPullParser.START_TAG)
                 {
                    String name = xpp.getName();
                    String namespace = xpp.getNamespace();
                    if (name.equals("row"))
                    {
                        String title = xpp.getAttributeValue(namespace, "Title");
                        String versionTitle = xpp.getAttributeValue(namespace, "VersionTitle");
                        if (versionTitle != null && versionTitle.length() > 0)
                            title = versionTitle + " - " + title;
                        String productName = xpp.getAttributeValue(namespace, "ProductDisplayName");
                        String participantName = xpp.getAttributeValue(namespace, "ParticipantDisplayName");
                        String productId = xpp.getAttributeValue(namespace, "ProductClassID");
                        _titles.add(title);
                        _trackIds.add(xpp.getAttributeValue(namespace, "TrackClassID"));
                        _subtitles.add(participantName + " | " + productName);
                        _productIds.add(productId);
                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {}
        // The arrays are replaced even when no rows were found, which leaves them empty rather
        // than null.
        searchTitles = (String[])_titles.toArray(new String[0]);
        searchTrackIds = (String[])_trackIds.toArray(new String[0]);
        searchSubtitles = (String[])_subtitles.toArray(new String[0]);
        searchProductIds = (String[])_productIds.toArray(new String[0]);
    }
    
    /**
     * Sets the static instance and clears the static query. The gesture listener only takes effect
     * once initViews attaches touchListener to the primary list.
     */
    public SearchForm(Context ctx, AttributeSet attrs){
        super(ctx, attrs);
        context = ctx;
        instance = this;
        gestureDetector = new GestureDetector(new MyGestureDetector());
        touchListener = new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event){
                return gestureDetector.onTouchEvent(event);
            }            
        };
        query = "";
    }
    
    /**
     * Set on the UI thread when the secondary adapter is attached, and cleared when the primary
     * one is.
     */
    public static boolean secondaryShown = false;

    /**
     * The primary adapter is only notified while the secondary list is not shown, and the
     * secondary adapter whenever it exists; both must already have been created, because
     * instance.primaryAdapter is read without a check.
     */
    public static void refreshAdapters(){
        if (adapterTab != tab)
            return;
        if (!secondaryShown){
            instance.primaryAdapter.notifyDataSetChanged();
        } if (instance.secondaryAdapter != null){
            instance.secondaryAdapter.notifyDataSetChanged();
        }
    }
    
    final public void initViews(){
        statusText = (TextView)findViewById(R.id.status_text);
        secondaryList = (ListView)findViewById(R.id.secondary_list);
        secondaryList.setOnItemClickListener(new OnItemClickListener(){

            public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                                    long arg3){
                // Clicks during a slide are dropped.
                if (!animating){
                    if (tab == 1){
                        // pos also indexes seenProductIds, which downloadProduct reads, because
                        // both lists are appended in the same step.
                        selectedItem = (String)albumNames.get(pos);
                        downloadProduct(pos);
                        clickedIndex = pos;
                    } else if (tab == 2){
                        selectedItem = (String)participantNames.get(pos);
                        downloadParticipant(pos);
                        clickedIndex = pos;
                    }
                }
            }
            
        });
        // Back is swallowed only while a slide runs; otherwise it is passed on.
        secondaryList.setOnKeyListener(new OnKeyListener(){
                public boolean onKey(View v, int keyCode, KeyEvent event){
                    final boolean eventHandled;
                    if (keyCode == KeyEvent.KEYCODE_BACK
                      && animating){
                        eventHandled = true;
                    } else{
                        eventHandled = false;
                    }
                    return eventHandled;
                }
            });
        secondaryList.setDivider(MainActivity.resources.getDrawable(R.drawable.line188pxw12pxh));
        secondaryList.setDividerHeight(2);
        // A transparent cache hint keeps the list background visible while scrolling.
        secondaryList.setCacheColorHint(0);
        primaryList = (ListView)findViewById(R.id.primary_list);
        primaryList.setOnItemClickListener(new OnItemClickListener(){
            public void onItemClick(AdapterView<?> arg0, View view, int pos,
                                    long arg3){
                // On the tracks tab the current track lists are copied into the snapshot arrays,
                // and both indices are set to 0.
                if (tab == 0){
                    trackIds2 = (String[])trackIds.toArray(new String[0]);
                    productIds2 = (String[])productIds.toArray(new String[0]);
                    titles2 = (String[])titles.toArray(new String[0]);
                    subtitles2 = (String[])subtitles.toArray(new String[0]);
                    playingIndex = 0;
                    clickedIndex = 0;
                } else if ((tab == 1)
                    || (tab == 2)){
                    // On the albums and artists tabs the detail arrays from parseSearchResults are
                    // played; playingIndex takes the clicked secondary row so that row is marked
                    // as playing.
                    trackIds2 = searchTrackIds;
                    productIds2 = searchProductIds;
                    titles2 = searchTitles;
                    subtitles2 = searchSubtitles;
                    playingIndex = clickedIndex;
                }
                // Records the tab before switching to the player tab, so highlighting follows this
                // list.
                adapterTab = tab;
                MainActivity.tabHost.setCurrentTabByTag("plr");
                Player.playSearchResult(pos);
            }
            
        });
        primaryList.setOnKeyListener(new OnKeyListener(){
                public boolean onKey(View v, int keyCode, KeyEvent event){
                    final boolean eventHandled;
                    if (keyCode == KeyEvent.KEYCODE_BACK
                      && !(tab == 0)){
                        if (event.getAction() == event.ACTION_DOWN){
                            showSearchList();
                        }
                        eventHandled = true;
                    } else{
                        eventHandled = false;
                    }
                    return eventHandled;
                }
            });
        primaryList.setOnTouchListener(touchListener);
        primaryList.setDivider(MainActivity.resources.getDrawable(R.drawable.line188pxw12pxh));
        primaryList.setDividerHeight(2);
        primaryList.setCacheColorHint(0);
        queryEdit = (EditText)findViewById(R.id.query);
        queryEdit.setText(query);
        // Not focusable, so tapping it opens the system search instead of the keyboard.
        queryEdit.setFocusable(false);
        queryEdit.setOnClickListener(new OnClickListener(){

            public void onClick(View v){
                searchRequested = true;
                MainActivity.instance.onSearchRequested();
            }
            
        });
        Button searchButton = (Button)findViewById(R.id.search_button);
        searchButton.setOnClickListener(new OnClickListener(){

            public void onClick(View v){
                searchRequested = true;
                MainActivity.instance.onSearchRequested();
            }

        });
        firstButton = (Button)findViewById(R.id.tracks);
        firstButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                // Ignored while the controls are disabled (-1) or when the tab is already
                // selected.
                if (tab != -1
                    && tab != 0){
                    primaryVisible = false;
                    tab = 0;
                    showPrimaryResults(
                        (String[])titles.toArray(new String[0]),
                        (String[])subtitles.toArray(new String[0]), 0);
                    updateTabSelection();
                }
            }
        });
        secondButton = (Button)findViewById(R.id.albums);
        secondButton.setOnClickListener(new OnClickListener(){

            public void onClick(View v){
                if (tab != -1
                    && tab != 1){
                    primaryVisible = true;
                    tab = 1;
                    showSecondaryResults((String[])albumNames.toArray(new String[0]),
                                         (String[])artistNames.toArray(new String[0]), 1);
                    updateTabSelection();
                }
            }

        });
        thirdButton = (Button)findViewById(R.id.artists);
        thirdButton.setOnClickListener(new OnClickListener(){

            public void onClick(View v){
                if (tab != -1
                    && tab != 2){
                    primaryVisible = true;
                    tab = 2;
                    // Participants have no subtitle array, so passing null hides the subtitle
                    // line.
                    showSecondaryResults((String[])participantNames.toArray(new String[0]), null, 2);
                    updateTabSelection();
                }
            }

        });
        // Sets the controls to enabled or disabled from the cache and download settings.
        refreshStatus();
    }

    /**
     * pos is a secondary-list row on the albums tab, mapped to its ProductClassID.
     */
    public void downloadProduct(int pos){
        MainActivity.showMessage(MainActivity.resources.getString(R.string.downloading),
                       MainActivity.resources.getString(R.string.downloading_disc_details));
        DownloadData.getProductDetail((String)seenProductIds.get(pos));
    }
    
    public void search(String query){
        // Assigns the static query through the instance.
        this.query = query;
        queryEdit.setText(this.query);
        statusText.setVisibility(View.INVISIBLE);
        MainActivity.tabHost.setCurrentTabByTag("sear");
        MainActivity.showMessage(MainActivity.resources.getString(R.string.searching), 
                       MainActivity.resources.getString(R.string.searching_website));
        // Clearing before the download starts means new rows go into empty lists with the 500 caps
        // counted from zero.
        clearResults();
        MainForm.instance.refreshStatus("sear");
        DownloadData.search(query);
    }
    
    
    /**
     * An empty subtitle array becomes null, so the subtitle line is hidden; a null array is not
     * accepted here, because its length is read. The adapter is built on the calling thread and
     * attached on the UI thread. Only tabId 0 changes visibility; other callers slide the list in
     * themselves.
     */
    public void showPrimaryResults(String[] items, String[] subtitles, final int tabId){
        String[] subtitles2;
        if (subtitles.length == 0)
            subtitles2 = null;
        else
            subtitles2 = subtitles;
        primaryAdapter = new ListSearchAdapter(context, items, subtitles2, -1, false);
        MainActivity.instance.runOnUiThread(new Runnable(){
            public void run(){
                secondaryShown = false;
                primaryList.setAdapter(primaryAdapter);
                if (tabId == 0){
                    primaryList.setVisibility(android.view.View.VISIBLE);
                    secondaryList.setVisibility(android.view.View.INVISIBLE);
                }
            }
        });
    }
    
    /**
     * Appends to the instance lists without clearing them, so several responses add up until
     * clearResults. Returns the NumItems value, or -1 if no such element was read before the end
     * or a failure. Example: two rows with the same ProductClassID add 2 tracks but 1 album.
     */
    public int parseAndCount(String text){
        int totalItems = -1;
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(text));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                if (eventType == XmlPullParser.START_TAG)
                {
                    String name = xpp.getName();
                    String namespace = xpp.getNamespace();
                    if (name.equals("row"))
                    {
                        String title = xpp.getAttributeValue(namespace, "Title");
                        String versionTitle = xpp.getAttributeValue(namespace, "VersionTitle");
                        if (versionTitle != null && versionTitle.length() > 0)
                            title = versionTitle + " - " + title;
                        String productName = xpp.getAttributeValue(namespace, "ProductDisplayName");
                        String participantName = xpp.getAttributeValue(namespace, "ParticipantDisplayName");
                        String productId = xpp.getAttributeValue(namespace, "ProductClassID");
                        // tracks
                        if (trackCount < 500){
                            titles.add(title);
                            trackIds.add(xpp.getAttributeValue(namespace, "TrackClassID"));
                            subtitles.add(participantName + " | " + productName);
                            productIds.add(productId);
                            trackCount++;
                        }
                        // albums
                        if (!seenProductIds.contains(productId)
                            && albumCount < 500){
                            albumNames.add(productName);
                            seenProductIds.add(productId);
                            artistNames.add(participantName);
                            albumCount++;
                        }
                        // participants
                        String participantClassId = xpp.getAttributeValue(namespace, "ParticipantClassID");
                        if (!seenParticipantClassIds.contains(participantClassId)
                            && participantCount < 500)
                        {
                            participantNames.add(participantName);
                            seenParticipantClassIds.add(participantClassId);
                            participantCount++;
                        }
                    } else if (name.equals("NumItems")){
                        // A non-numeric value throws, which the outer catch turns into the end of
                        // parsing.
                        String value = xpp.getAttributeValue(namespace, "NumItems");
                        if (value != null)
                            totalItems = Integer.parseInt(value);
                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception e)
          {
          }
        return totalItems;
    }

    
    /**
     * Runs only when the secondary list is hidden. The listener on the primary list's animation
     * shows the secondary list at the start and hides the primary list at the end, and it clears
     * animating there.
     */
    public void showSearchList(){
        if (!(secondaryList.getVisibility() == android.view.View.VISIBLE)){
            Animation propInAnim = AnimationUtils.loadAnimation(context, R.anim.slide_left_in);
            propInAnim.setAnimationListener(new AnimationListener(){
                public void onAnimationEnd(Animation animation){
                    primaryVisible = true;
                    MainForm.instance.refreshStatus("sear");
                    primaryList.setVisibility(android.view.View.INVISIBLE);
                    animating = false;
                }

                public void onAnimationRepeat(Animation animation){
                }

                public void onAnimationStart(Animation animation){
                    animating = true;
                    secondaryList.setVisibility(android.view.View.VISIBLE);
                }
            });
            Animation listOutAnim = AnimationUtils.loadAnimation(context, R.anim.slide_right_out);
            primaryList.startAnimation(propInAnim);
            secondaryList.startAnimation(listOutAnim);
        }
    }

    /**
     * pos is a secondary-list row on the artists tab, mapped to its ParticipantClassID.
     */
    public void downloadParticipant(int pos){
        MainActivity.showMessage(MainActivity.resources.getString(R.string.downloading),
            MainActivity.resources.getString(R.string.downloading_musicians_details));
        DownloadData.getDiscography((String)seenParticipantClassIds.get(pos));
    }

    /**
     * iconType 1 gives the disc icon, 2 the musician icon, and any other value no icon. Unlike
     * showPrimaryResults, a null subtitle array is accepted here.
     */
    public void showSecondaryResults(String[] items, String[] subtitles, int iconType){
        int iconResId = -1;
        if (iconType == 1){
            iconResId = R.drawable.disc_icon27pxw25pxh;
        } else if (iconType == 2){
            iconResId = R.drawable.musician_icon27pxw25pxh;
        }
        String[] subtitles2;
        if (subtitles != null
            && subtitles.length == 0)
            subtitles2 = null;
        else
            subtitles2 = subtitles;
        secondaryAdapter = new ListSearchAdapter(context, items, subtitles2, iconResId, true);
        MainActivity.instance.runOnUiThread(new Runnable()
            {
                public void run(){
                    // Switches lists at once, with no animation, and marks the secondary list as
                    // the one shown.
                    secondaryShown = true;
                    secondaryList.setAdapter(secondaryAdapter);
                    secondaryList.setVisibility(android.view.View.VISIBLE);
                    primaryList.setVisibility(android.view.View.INVISIBLE);
                }
            });
    }
    
    /**
     * The opposite slide: the primary list is made visible when the animation starts, and the
     * secondary list is hidden when it ends.
     */
    public void showPrimaryList(){
        Animation secondaryOutAnim = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);
        secondaryOutAnim.setAnimationListener(new AnimationListener(){
            public void onAnimationEnd(Animation animation){
                primaryVisible = false;
                MainForm.instance.refreshStatus("sear");
                secondaryList.setVisibility(android.view.View.INVISIBLE);
                animating = false;
            }

            public void onAnimationRepeat(Animation animation){
            }

            public void onAnimationStart(Animation animation){
                animating = true;
                primaryList.setVisibility(android.view.View.VISIBLE);
            }
        });
        Animation primaryInAnim = AnimationUtils.loadAnimation(context, R.anim.slide_right_in);
        secondaryList.startAnimation(secondaryOutAnim);
        primaryList.startAnimation(primaryInAnim);
    }
    
    /**
     * Sets tab 0 on the calling thread; the visibility and button states are updated on the UI
     * thread.
     */
    public void showTrackResults(){
        String[] tracks = (String[])titles.toArray(new String[0]);
        String[] participants = (String[])subtitles.toArray(new String[0]);
        showPrimaryResults(tracks, participants, 0);
        tab = 0;
        primaryVisible = false;
        MainActivity.instance.runOnUiThread(new Runnable(){

            public void run(){
                primaryList.setVisibility(android.view.View.VISIBLE);
                secondaryList.setVisibility(android.view.View.INVISIBLE);
                updateTabSelection();
            }
            
        });
    }

    /**
     * Passes tab 1 so showPrimaryResults leaves visibility alone and the slide shows the list.
     * parseSearchResults must have run first, since a null searchSubtitles would fail.
     */
    public void showSearchFirstTab(){
        showPrimaryResults(searchTitles, searchSubtitles, 1);
        MainActivity.instance.runOnUiThread(new Runnable(){
            public void run(){
                showPrimaryList();
            }
        });
    }
    
    /**
     * The same as showSearchFirstTab with tab 2; the primary list's tabId only decides visibility
     * there.
     */
    public void showSearchSecondTab(){
        showPrimaryResults(searchTitles, searchSubtitles, 2);
        MainActivity.instance.runOnUiThread(new Runnable(){
            public void run(){
                showPrimaryList();
            }
        });
    }
    
    /**
     * Setting tab to -1 turns the tab buttons and updateTabSelection into no-ops until
     * showTrackResults sets tab 0.
     */
    public void disableControls(){
        firstButton.setEnabled(false);
        secondButton.setEnabled(false);
        thirdButton.setEnabled(false);
        queryEdit.setEnabled(false);
        findViewById(R.id.search_button).setEnabled(false);
        primaryList.setAdapter(null);
        secondaryList.setAdapter(null);
        firstButton.setSelected(false);
        secondButton.setSelected(false);
        thirdButton.setSelected(false);
        tab = -1;
    }
    
    public void enableControls(){
        firstButton.setEnabled(true);
        secondButton.setEnabled(true);
        thirdButton.setEnabled(true);
        queryEdit.setEnabled(true);
        findViewById(R.id.search_button).setEnabled(true);
    }
    
    /**
     * Does nothing while the controls are disabled.
     */
    public void updateTabSelection(){
        if (tab != -1){
            firstButton.setSelected(tab == 0);
            secondButton.setSelected(tab == 1);
            thirdButton.setSelected(tab == 2);
            MainForm.instance.refreshStatus("sear");
        }
    }
    
    public void refreshStatus(){
        MainActivity.instance.runOnUiThread(new Runnable(){
            public void run(){
                // Searching is enabled only when the cache limit is not exceeded and
                // SettingsForm.downloading is set; otherwise the query text is cleared and the
                // controls are disabled.
                if (!Cache.limitExceeded
                    && SettingsForm.downloading){
                    statusText.setText(R.string.please_enter_query_to_start_searching);
                    statusText.setVisibility(android.view.View.VISIBLE);
                    enableControls();
                } else{
                    if (Cache.limitExceeded){
                        statusText.setText(R.string.cache_limit_exceeded_please_clean_cache_from_settings);
                    } else{
                        statusText.setText("");
                    }
                    queryEdit.setText("");
                    statusText.setVisibility(android.view.View.VISIBLE);
                    disableControls();
                }
            }
            
        });
    }
    
    /**
     * Fresh lists and zeroed counts restart the caps for the next query. Setting selectedPosition
     * and adapterTab to -1 means no row is marked as playing.
     */
    public void clearResults(){
        secondaryList.setAdapter(null);
        primaryList.setAdapter(null);
        primaryList.setVisibility(android.view.View.VISIBLE);
        secondaryList.setVisibility(android.view.View.VISIBLE);
        selectedPosition = -1;
        titles = new ArrayList();
        trackIds = new ArrayList();
        subtitles = new ArrayList();
        productIds = new ArrayList();
        albumNames = new ArrayList();
        seenProductIds = new ArrayList();
        artistNames = new ArrayList();
        participantNames = new ArrayList();
        seenParticipantClassIds = new ArrayList();
        trackCount = 0;
        albumCount = 0;
        participantCount = 0;
        adapterTab = -1;
    }
}
