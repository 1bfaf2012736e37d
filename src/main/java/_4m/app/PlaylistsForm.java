/*
 * Shows the user's playlists in one list and, when a non-empty playlist is tapped, slides in a
 * second list with its tracks. The back key or a rightward fling slides the playlist list back.
 * setPlaylists builds the playlist rows and reconciles cached track files against the new
 * playlists, and loadTracks builds the track rows. Both post their adapter changes through
 * MainActivity.runOnUiThread. Each adapter keeps one view per position, so the refresh helpers can
 * restyle a row by position through getItemAtPosition. The static helpers reach the form through
 * instance, which the constructor sets.
 */
package _4m.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belsalor.belsalor.ListItemView;
import belsalor.belsalor.MainActivity;
import belsalor.belsalor.Player;
import belsalor.belsalor.R;

public class PlaylistsForm extends FrameLayout
{
	/**
	 * Set by the constructor; static helpers such as updateTrackMarker and refreshPlaylistMarker
	 * dereference it, so a form must exist before they run.
	 */
	public static PlaylistsForm instance;

	/**
	 * True while the playlist list is shown; flipped only when a slide animation ends, not when it
	 * starts.
	 */
	public boolean collapsed;

	Context context;

	Vector playlists;

	ListView playlistsView;

	ListView tracksView;

	/**
	 * Index of the playlist whose tracks are loaded, or -1 when none; getCurrentName and
	 * refreshSelectedTracks check it before reading.
	 */
	int selectedIndex;

	/**
	 * Most recently built adapter, which is either the track adapter or the playlist adapter.
	 */
	ListCheckboxAdapter adapter;

	/**
	 * True from the start to the end of a slide; item clicks and the back key on the playlist list
	 * are ignored meanwhile.
	 */
	boolean animating;

	/**
	 * True while setPlaylists reconciles the cache against snapshot.
	 */
	public static boolean updating=false;

	/**
	 * Copy of Cache.trackFileNames taken in setPlaylists; any key still in it after the offline
	 * playlists are processed has its track removed from the cache.
	 */
	public static Hashtable snapshot;

	GestureDetector gestures;

	/**
	 * Index of the long-pressed playlist, stored just before dialog 10 or 11 is shown.
	 */
	public int pendingPosition;

	public PlaylistsForm(Context context,AttributeSet attr)
	{
		super(context,attr);

		collapsed=true;
		selectedIndex=-1;
		animating=false;

		this.context=context;
		instance=this;
		// Fed only through touchListener, which initViews attaches to tracksView.
		gestures=new GestureDetector(new MyGestureDetector());
		touchListener=new OnTouchListener()
		{
			public final boolean onTouch(View v,MotionEvent event)
			{
				return gestures.onTouchEvent(event);
			}
		};
	}

	public final Playlist getPlaylist(int index) { return (Playlist)playlists.elementAt(index); }
	public final Playlist findPlaylist(String title)
	{
		int index=indexOfPlaylist(title);
		if(index!=-1)
			return getPlaylist(index);
		else
			return null;
	}

	/**
	 * Styles one track row. The row is marked current when the Player's playlist has the same
	 * title and pos equals Player.pListSong. It is greyed when the cache limit is exceeded and the
	 * row state is not 3. The ban icon depends on whether the key "H"+title is absent from
	 * Cache.offlinePlaylistKeys.
	 */
	public static void bindPlaylistRow(View view,int pos,Playlist playlist)
	{
		String title=playlist.title;
		playlist.getTrack(pos);

		if(view==null) return;

		boolean current=false;

		if(Player.pList!=null && title.equals(Player.pList.title))
		{
			if(pos==Player.pListSong)
				current=true;
		}

		updateTrackMarker(title,pos,current);

		boolean isEnabled=true;

		int state=playlist.getRowValue(pos);

		if(Cache.limitExceeded && state!=3)
			isEnabled=false;

		TextView txt1=(TextView)view.findViewById(R.id.title);
		TextView txt2=(TextView)view.findViewById(R.id.subtitle);

		if(isEnabled)
		{
			// Subtitle is white when pressed or focused and grey otherwise; the empty state set
			// matches any state, so it must stay last.
			ColorStateList sel=new ColorStateList(new int[][]{new int[]{android.R.attr.state_pressed},new int[]{android.R.attr.state_focused},new int[]{}},new int[]{0xffffffff,0xffffffff,0xff595959});

			txt1.setTextColor(0xff000000);
			// Style 1 is bold and 0 is normal, following the Typeface style constants.
			txt1.setTypeface(null,1);
			txt2.setTextColor(sel);
		}
		else
		{
			txt1.setTextColor(0xff595959);
			txt1.setTypeface(null,0);
			txt2.setTextColor(0xff595959);
		}

		setStateIcon(view,state,!Cache.offlinePlaylistKeys.contains("H"+title));
	}

	/**
	 * State 0 hides the icon but keeps its space. Otherwise 3 shows done, 1 shows added, and any
	 * other value shows the plain download icon. The ban mark appears only for state 3 when
	 * enabled is false.
	 */
	private static void setStateIcon(View view,int state,boolean enabled)
	{
		if(view!=null)
		{
			ImageView imgState=(ImageView)view.findViewById(R.id.imgState);

			if(state==0)
				imgState.setVisibility(View.INVISIBLE);
			else
			{
				imgState.setImageResource(state==3?R.drawable.download_done:state==1?R.drawable.download_added:R.drawable.download);
				imgState.setVisibility(View.VISIBLE);
			}

			ImageView ban=(ImageView)view.findViewById(R.id.ban);
			if(state==3 && !enabled)
				ban.setVisibility(View.VISIBLE);
			else
				ban.setVisibility(View.GONE);
		}
	}

	private static void setPlayingIndicator(View view,String title)
	{
		boolean current=Player.pList!=null && title.equals(Player.pList.title);

		setSelectedMarker(view,current);
	}

	private static void setSelectedMarker(View view,boolean isSelected)
	{
		View selectedIndicator=view.findViewById(R.id.imgSelected);

		selectedIndicator.setVisibility(isSelected?View.VISIBLE:View.GONE);
	}

	/**
	 * Acts only when the playlist is the one whose tracks are loaded. getItemAtPosition returns
	 * the adapter's cached row view, which is null if that row was never built.
	 */
	public static void updateTrackMarker(String title,int loc,boolean status)
	{
		int index=instance.indexOfPlaylist(title);

		if(index==-1 || index!=instance.selectedIndex) return;

		View view=(View)instance.tracksView.getItemAtPosition(loc);

		if(view!=null)
			setSelectedMarker(view,status);
	}

	/**
	 * Uses the playlist adapter's cached view for that title's position, and does nothing when no
	 * view has been built there.
	 */
	public static void refreshPlaylistMarker(String title)
	{
		View view=(View)instance.playlistsView.getItemAtPosition(instance.indexOfPlaylist(title));

		if(view!=null)
			setPlayingIndicator(view,title);
	}

	/**
	 * Linear search by title that returns the first match, or -1 when there is none.
	 */
	private int indexOfPlaylist(String title)
	{
		for(int n=0;n<playlists.size();n++)
			if(getPlaylist(n).title.equals(title))
				return n;

		return -1;
	}

	public final String getCurrentName()
	{
		return (selectedIndex!=-1)?getPlaylist(selectedIndex).name:"";
	}

	public final String getPlaylistId(int pos)
	{
		return getPlaylist(pos).title;
	}

	public final void refreshSelectedTracks()
	{
		if(selectedIndex==-1) return;

		Playlist playlist=getPlaylist(selectedIndex);

		for(int n=playlist.itemCount-1;n>=0;n--)
			refreshTrackRow(n,playlist);
	}

	public final void refreshTrackRow(int pos,Playlist playlist)
	{
		View view=(View)tracksView.getItemAtPosition(pos);

		bindPlaylistRow(view,pos,playlist);
	}

	/**
	 * Styles a playlist row. The playing marker is set when the Player's playlist has this title.
	 * The row is greyed when the cache limit is exceeded and the playlist is not offline.
	 */
	public final void refreshRowState(View view,int pos)
	{
		if(view!=null)
		{
			setPlayingIndicator(view,getPlaylistId(pos));

			boolean isEnabled=true;

			TextView txt1=(TextView)view.findViewById(R.id.title);
			if(Cache.limitExceeded && !Cache.isOffline(getPlaylistId(pos)))
				isEnabled=false;

			TextView txt2=(TextView)view.findViewById(R.id.subtitle);

			if(isEnabled)
			{
				ColorStateList sel=new ColorStateList(new int[][]{new int[]{android.R.attr.state_pressed},new int[]{android.R.attr.state_focused},new int[]{}},new int[]{0xffffffff,0xffffffff,0xff595959});

				txt1.setTextColor(0xff000000);
				txt1.setTypeface(null,1);
				txt2.setTextColor(sel);
			}
			else
			{
				txt1.setTextColor(0xff595959);
				txt1.setTypeface(null,0);
				txt2.setTextColor(0xff595959);
			}
		}
	}

	public final void refreshRow(int pos)
	{
		View view=(View)playlistsView.getItemAtPosition(pos);
		refreshRowState(view,pos);
	}

	public final void refreshAll()
	{
		if(playlists==null)return;
		for(int n=0;n<playlists.size();n++)
			refreshRow(n);
	}

	public final void refreshRowIcon(int pos,View view)
	{
		if(view!=null)
			setStateIcon(view,getPlaylistState(pos),true);
	}

	public final void updateHeaderIcon(int pos,int state)
	{
		if(playlistsView!=null)
			setStateIcon((View)playlistsView.getItemAtPosition(pos),state,true);
	}

	public final void refreshRowView(int pos)
	{
		if(playlistsView!=null)
			refreshRowIcon(pos,(View)playlistsView.getItemAtPosition(pos));
	}

	/**
	 * Returns 0 for a playlist that is not offline and 1 for a pinned one. Otherwise it folds the
	 * track states together.
	 */
	public final int getPlaylistState(int pos)
	{
		if(playlists==null) return 0;

		Playlist pl=getPlaylist(pos);

		if(!Cache.isOffline(pl.title)) return 0;

		if(Cache.isPinned(pl.title)) return 1;

		// combine the track states into one state for the whole playlist; a track in state 2 ends the scan
		int state=0;
		boolean stop=false;
		for(int n=0;n<pl.itemCount && !stop;n++)
		{
			int item=pl.getRowValue(n);

			if(item==1)
				state=1;
			else if(item==2)
			{
				stop=true;
				state=2;
			}
			else if(item==3)
			{
				// A 3 becomes the state only while nothing has raised it to 1. For example, rows
				// 3,1,3 give 3, then 1, then 1, and rows with value 0 leave the state unchanged.
				if(state!=1 && state!=2)
					state=3;
				else
					state=1;
			}
		}

		// While the limit is exceeded or tracks are preloading, a pending state of 2 is shown as
		// 1.
		if((Cache.limitExceeded || DownloadTrack.preloading) && state==2)
			state=1;

		return state;
	}

	/**
	 * Blocks the calling thread, polling every 100 ms, until the list view exists and its adapter
	 * count equals the playlist count; it has no timeout and ignores interruptions.
	 */
	public final void waitAndRefreshAll()
	{
		if(playlists==null) return;
		while(playlistsView==null || playlists.size()!=playlistsView.getCount())
		{
			try
			{
				Thread.sleep(100);
			}
			catch(Exception ex){}
		}

		for(int n=0;n<playlists.size();n++)
			refreshRowView(n);
	}

	/**
	 * Builds at most one row view per position and keeps it. getItem returns that cached view, or
	 * null until getView builds it, and the refresh helpers rely on this. When checkable is true
	 * the rows are playlist rows; otherwise they are tracks of the selected playlist.
	 */
	class ListCheckboxAdapter extends BaseAdapter
	{
		private String[] names;

		private String[] subtitles;

		private int[] icons;

		private int[] badges;

		private ListItemView[] itemViews;

		private Context context;

		private boolean checkable;

		public ListCheckboxAdapter(Context context,String[] names,String[] subtitles,int[] icons,int[] badges,boolean checkable)
		{
			super();
			this.context=context;
			this.names=names;
			// Null subtitles become an array of nulls of the same length, so later indexing stays
			// in bounds.
			if(subtitles!=null)
				this.subtitles=subtitles;
			else
				this.subtitles=new String[names.length];
			this.icons=icons;
			this.badges=badges;
			itemViews=new ListItemView[this.names.length];
			this.checkable=checkable;
		}

		public int getCount()
		{
			return names.length;
		}

		public Object getItem(int pos)
		{
			return itemViews[pos];
		}

		public long getItemId(int pos)
		{
			return pos;
		}

		public View getView(final int pos,View view,ViewGroup parent)
		{
			boolean renewed=false;

			// A new view is built when the list offers none or this position has none cached;
			// otherwise the position's own cached view is returned and the offered recycled view
			// is not reused.
			if(view==null || itemViews[pos]==null)
			{
				view=new ListItemView(context,names[pos],subtitles!=null?subtitles[pos]:null,icons[pos],badges[pos]);
				itemViews[pos]=(ListItemView)view;
				renewed=true;
			}
			else
				view=itemViews[pos];

			// Only freshly built rows are styled here; later changes go through the refresh
			// methods.
			if(renewed)
			{
				if(checkable)
				{
					refreshRowState(view,pos);
					refreshRowIcon(pos,view);
				}
				else
					bindPlaylistRow(view,pos,getPlaylist(selectedIndex));
			}

			return view;
		}
	}

	/**
	 * Track fields are read by index: 1 becomes the title, and 5, 4 and 2 are joined by " | " as
	 * the subtitle. The adapter is built on the caller's thread and attached on the UI thread.
	 */
	public final void loadTracks(final ListView pl,Playlist playlist)
	{
		int rows=playlist.itemCount;

		String[] names=new String[rows];
		String[] subtitles=new String[rows];
		int[] icons=new int[rows];
		int[] badges=new int[rows];

		for(int n=0;n<rows;n++)
		{
			String[] data=playlist.getTrack(n);
			names[n]=data[1];
			subtitles[n]=data[5]+" | "+data[4]+" | "+data[2];
			icons[n]=-1;
			badges[n]=-1;
		}

		this.adapter=new ListCheckboxAdapter(context,names,subtitles,icons,badges,false);
		MainActivity.instance.runOnUiThread(new Runnable() { public void run() { pl.setAdapter(adapter); } });
	}

	/**
	 * Posts clearLists first, then rebuilds the rows off the posted task and attaches the new
	 * adapter last. A trackCount of 0 keeps the playlist's own name, and 1 and 2 replace it with
	 * localized names. Any other trackCount leaves names[n] null.
	 */
	public final void setPlaylists(Vector playlists)
	{
		MainActivity.instance.runOnUiThread(new Runnable() { public void run() { clearLists(); } });

		this.playlists=playlists;

		int size=playlists.size();
		String[] names=new String[size];
		String[] subtitles=new String[size];
		int[] icons=new int[size];
		int[] badges=new int[size];

		Cache.limitWarned=false;
		Cache.storageLimitHit=false;

		updating=true;
		snapshot=(Hashtable)Cache.trackFileNames.clone();

		for(int n=0;n<size;n++)
		{
			Playlist pl=(Playlist)playlists.elementAt(n);

			switch(pl.trackCount)
			{
				case 0:
					names[n]=pl.name;
				break;
				case 1:
					pl.name=names[n]=MainActivity.resources.getString(R.string.current_playlist);
				break;
				case 2:
					pl.name=names[n]=MainActivity.resources.getString(R.string.latest_playlist);
				break;
			}

			subtitles[n]=MainActivity.resources.getString(R.string.items)+" "+pl.itemCount;
			icons[n]=R.drawable.starred;
			// The badge is shown only for playlists that have items; -1 means no badge.
			badges[n]=pl.itemCount>0?R.drawable.download_badge:-1;

			if(Cache.isOffline(pl.title))
				Cache.makePlaylistOffline(n);
		}

		// Each leftover key gives a playlist and a track id. The track is removed and the
		// playlist's key is collected once. Afterwards, a collected key whose title, the key minus
		// its first character (for example "Hmix" gives "mix"), is not in the new list is dropped
		// from offlinePlaylistKeys.
		if(snapshot.size()>0)
		{
			Enumeration e=snapshot.keys();
			Vector oplist=new Vector();
			while(e.hasMoreElements())
			{
				String key=(String)e.nextElement();
				String playlist=Cache.getTrackFile(key);
				String trackID=Cache.getTrackId(key);
				String plkey=Cache.findPlaylistKey(playlist);
				Cache.removeTrack(trackID,playlist,!Cache.offlinePlaylistKeys.contains("H"+playlist));
				if(!oplist.contains(plkey))
					oplist.add(plkey);
			}

			for(int i=0;i<oplist.size();i++)
			{
				String oplkey=(String)oplist.get(i);
				int op=instance.indexOfPlaylist(oplkey.substring(1));
				if(op==-1)
					Cache.offlinePlaylistKeys.remove(oplkey);
			}
		}

		updating=false;

		final ListCheckboxAdapter playlistsAdapter=new ListCheckboxAdapter(context,names,subtitles,icons,badges,true);
		adapter=playlistsAdapter;
		MainActivity.instance.runOnUiThread(new Runnable() { public void run() { playlistsView.setAdapter(playlistsAdapter); } });
	}

	/**
	 * Must run before the other methods that touch playlistsView or tracksView, since it is where
	 * both are looked up.
	 */
	public final void initViews()
	{
		playlistsView=(ListView)findViewById(R.id.mainlist);
		playlistsView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public final void onItemClick(AdapterView parent,View view,int pos,long id)
			{
				// Ignored during a slide and for playlists without items.
				if(!animating && getPlaylist(pos).itemCount>0)
				{
					selectedIndex=pos;

					Animation outanim=AnimationUtils.loadAnimation(context,R.anim.push_left_in);

					outanim.setAnimationListener(new Animation.AnimationListener()
					{
						public final void onAnimationEnd(Animation animation)
						{
							collapsed=false;
							MainForm.instance.refreshStatus("plst");
							playlistsView.setVisibility(View.INVISIBLE);
							animating=false;
						}
						public final void onAnimationRepeat(Animation animation){}
						public final void onAnimationStart(Animation animation)
						{
							animating=true;
							tracksView.setVisibility(View.VISIBLE);
						}
					});

					// Called from the UI thread here, so runOnUiThread in loadTracks sets the
					// adapter at once, before the animations start.
					loadTracks(tracksView,getPlaylist(selectedIndex));

					Animation inanim=AnimationUtils.loadAnimation(context,R.anim.push_left_out);
					playlistsView.startAnimation(outanim);
					tracksView.startAnimation(inanim);
				}
			}
		});
		playlistsView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public final boolean onItemLongClick(AdapterView av,View view,int index,long ID)
			{
				// An offline playlist opens dialog 11. Otherwise, while the limit is not exceeded,
				// offline mode gets a storage notice and online mode opens dialog 10. removeDialog
				// makes the dialog be created again for the new pendingPosition.
				if(Cache.isOffline(instance.getPlaylist(index).title))
				{
					pendingPosition=index;
					MainActivity.instance.removeDialog(11);
					MainActivity.instance.showDialog(11);
				}
				else if(!Cache.limitExceeded)
				{
					if(Cache.offlineMode)
						Cache.notifyStorage();
					else
					{
						pendingPosition=index;
						MainActivity.instance.removeDialog(10);
						MainActivity.instance.showDialog(10);
					}
				}
				return true;
			}
		});
		playlistsView.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View v,int keyCode,KeyEvent event)
			{
				// Swallows back during a slide so it cannot interrupt the transition.
				if(keyCode==KeyEvent.KEYCODE_BACK && animating)
					return true;

				return false;
			}
		});

		playlistsView.setDivider(MainActivity.resources.getDrawable(R.drawable.divider));
		playlistsView.setDividerHeight(2);
		playlistsView.setCacheColorHint(0);

		tracksView=(ListView)findViewById(R.id.sublist);
		tracksView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public final void onItemClick(AdapterView parent,View view,int pos,long id)
			{
				Playlist playlist=getPlaylist(selectedIndex);

				// While the limit is exceeded, only tracks already present in
				// Cache.trackFileNames, keyed by track id and playlist title, can be played.
				if(Cache.limitExceeded && !Cache.trackFileNames.containsKey(Cache.joinKey(playlist.getTrack(pos)[0],playlist.title)))
					return;

				MainActivity.tabHost.setCurrentTabByTag("plr");
				Player.playPlaylistItem(getPlaylist(selectedIndex),pos);
			}
		});
		tracksView.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View v,int keyCode,KeyEvent event)
			{
				// Back returns to the playlists on key down, and both down and up are consumed.
				if(keyCode==KeyEvent.KEYCODE_BACK)
				{
					if(event.getAction()==KeyEvent.ACTION_DOWN)
						showPlaylists();
					return true;
				}
				return false;
			}
		});
		tracksView.setOnTouchListener(touchListener);

		tracksView.setDivider(MainActivity.resources.getDrawable(R.drawable.divider));
		tracksView.setDividerHeight(2);
		tracksView.setCacheColorHint(0);
	}

	private OnTouchListener touchListener;

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onFling(MotionEvent e1,MotionEvent e2,float velocityX,float velocityY)
		{
			// The horizontal travel is taken as a percentage of MainForm.layoutWidth. For example,
			// 120 px on a 480 px layout is 25%, which is over 20 and returns to the playlists;
			// leftward flings are negative and ignored.
			float distance=e2.getX()-e1.getX();
			float distanceP=(distance*100)/(float)MainForm.layoutWidth;

			if(distanceP>20.0f)
			{
				showPlaylists();
				return true;
			}

			return false;
		}
	}

	/**
	 * Does nothing when the playlist list is already visible.
	 */
	public final void showPlaylists()
	{
		if(playlistsView.getVisibility()!=View.VISIBLE)
		{
			Animation outanim=AnimationUtils.loadAnimation(context,R.anim.push_right_in);
			outanim.setAnimationListener(new Animation.AnimationListener()
			{
				public final void onAnimationEnd(Animation animation)
				{
					collapsed=true;
					MainForm.instance.refreshStatus("plst");
					tracksView.setVisibility(View.INVISIBLE);
					animating=false;
				}
				public final void onAnimationRepeat(Animation animation){}
				public final void onAnimationStart(Animation animation)
				{
					animating=true;
					playlistsView.setVisibility(View.VISIBLE);
				}
			});

			Animation inanim=AnimationUtils.loadAnimation(context,R.anim.push_right_out);
			tracksView.startAnimation(outanim);
			playlistsView.startAnimation(inanim);
		}
	}

	/**
	 * Touches views directly, so it must run on the UI thread; setPlaylists posts it there.
	 */
	public final void clearLists()
	{
		playlistsView.setAdapter(null);
		tracksView.setAdapter(null);

		tracksView.setVisibility(View.INVISIBLE);
		playlistsView.setVisibility(View.VISIBLE);

		selectedIndex=-1;

		MainForm.instance.refreshStatus("plst");
	}

	/**
	 * Posts one CacheUpdater for each row holding trackId. pos is stored as the row's new value
	 * unless it is -1, in which case the rows are only redrawn.
	 */
	public final void updateTrackCheck(String trackId,String playlist,int pos)
	{
		int plIndex=indexOfPlaylist(playlist);
		if(plIndex!=-1)
		{
			Playlist plObj=getPlaylist(plIndex);
			if(plObj!=null)
			{
				for(int n=0;n<plObj.itemCount;n++)
				{
					if(trackId.equals(plObj.getTrack(n)[0]))
						MainActivity.instance.runOnUiThread(new CacheUpdater(pos,plObj,n,plIndex));
				}
			}
		}
	}

	class CacheUpdater implements Runnable
	{
		private int n;
		private Playlist plObj;
		private int plIndex;
		private int pos;

		public CacheUpdater(int pos,Playlist plObj,int n,int plIndex)
		{
			this.pos=pos;
			this.plObj=plObj;
			this.n=n;
			this.plIndex=plIndex;
		}

		/**
		 * Redraws the track row only when that playlist's tracks are shown, but always redraws the
		 * playlist's state icon.
		 */
		public void run()
		{
			if(pos!=-1)
				plObj.setRowValue(n,pos);
			if(plIndex==selectedIndex)
				refreshTrackRow(n,plObj);
			refreshRowView(plIndex);
		}
	}
}
