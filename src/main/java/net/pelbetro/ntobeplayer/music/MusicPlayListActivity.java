/*
 * Lets the user edit a shared music play list by pairing the play list pane with an optional
 * folder browser for music files under /mnt, both driven by a side menu list. isFocusPlayList says
 * which pane the menu acts on: setPlayListMenu rebuilds the menu items from it, and updateMenuList
 * redraws them. setFileList asks FileManager for the current folder and rebuilds the browser rows
 * in order: an Up folder row, then folder rows, then music files. Adding copies checked file rows
 * into the static mMusicPlayList. Deleting removes checked entries and moves the static curPlayIdx
 * so it keeps pointing at the same song.
 */
package net.pelbetro.ntobeplayer.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.pelbetro.ntobeplayer.R;
import net.pelbetro.ntobeplayer.utils.CursorUtils;
import net.pelbetro.ntobeplayer.utils.FileInfo;
import net.pelbetro.ntobeplayer.utils.FileManager;
import net.pelbetro.ntobeplayer.utils.FolderInfo;

public class MusicPlayListActivity extends Activity {

	static private final String TAG = "MusicPlayListActivity";
	static final private boolean LOGD = false;
	static private final boolean LOGD_ADAPTER = false;	
	static private final boolean LOGD_FILELIST = false;
	
	/**
	 * Root of browsing: canGoUp and the path label in setFileList both measure paths against this
	 * prefix and its length.
	 */
	private static final String ROOT_DIR = "/mnt";
	private static final String EXTERNAL_SDCARD = "/mnt/exSDcard";
	private static final String INTERNAL_SDCARD = "/mnt/sdcard";
	private static final String ESATA = "/mnt/esata";
	
    private FileManager mFileManager;
    CursorUtils mCursorUtils;
    
    /**
     * Only the ordinals are used: they are compared with row icons and with menu row positions,
     * never stored as enum values.
     */
    private enum MusicPlayListFileType { UPFOLDER, FOLDER, FILE };
    private enum MusicPlayListMenu {ADD, DELETE, SELECTALL, CANCEL};
    private enum UpdatePlayList { ADD, DELETE, SELECTALL, CANCEL};
    
	private MusicPlayListListAdapter mMusicPlayListListAdapter;
	private MusicPlayListFileListAdapter mMusicPlayListFileListAdapter;
	private MusicPlayListMenuListAdapter mMusicPlayListMenuListAdapter;
	
	private LinearLayout mPlayListLayout;
	private LinearLayout mFileListLayout;
	private LinearLayout mMenuListLayout;

    private ListView mListViewPlayListList;
    private ListView mListViewPlayListFileList;
    private ListView mListViewPlayListMenu;
    private TextView mTextViewCurPath;
    
    /**
     * Static, so the list outlives each instance of this screen; setPlayLists may replace the list
     * object, and the adapters re-read this field on every getCount and getView.
     */
    public static ArrayList<FileInfo> mMusicPlayList = new ArrayList<FileInfo>();
    public ArrayList<FileInfo> mMusicPlayListFileList = new ArrayList<FileInfo>();
    public ArrayList<FileInfo> mMusicPlayListMenu = new ArrayList<FileInfo>();
	
    /**
     * True while the menu acts on the play list pane; false while the file browser is open and the
     * menu acts on it.
     */
    private boolean isFocusPlayList = true;	
    /**
     * Select-all toggles, one for the play list and one for the file browser; each press flips the
     * flag and sets every affected row to the new value.
     */
    private boolean selectAll1 = false;
    private boolean selectAll2 = false;
	
	private String mFileListCurDirPath = ROOT_DIR;	// SD Card is mounted on /mnt
	/**
	 * Count of non-file rows (Up folder plus folders) at the head of mMusicPlayListFileList, so
	 * music file i is row mDirectoryCnt + i.
	 */
	private int mDirectoryCnt = 0;
	
	/**
	 * Static index into mMusicPlayList, shared with the player. The DELETE branch of
	 * updatePlayList moves it with the entries removed above it and clamps it to the list size.
	 */
	public static int curPlayIdx = 0;	// for show the color of current playing file. 
	
	
    /**
     * Same values 0..3 as the MusicPlayListMenu ordinals, which the menu adapter compares getIcon
     * against to pick each row's image.
     */
    private static final int ADD = 0;
    private static final int DELETE = 1;
    private static final int SELECTALL = 2;
    private static final int CANCEL = 3;
	
	/**
	 * ArrayList.clone is a shallow copy: the list object is new, but the FileInfo entries are
	 * shared with the caller's list.
	 */
	public static void setPlayLists(ArrayList<FileInfo> PlayList) {
		mMusicPlayList = (ArrayList<FileInfo>) PlayList.clone();
	}

	public static void addPlayLists(FileInfo pFileInfo) {
		mMusicPlayList.add(pFileInfo);
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		mFileManager = new FileManager(this);
		
		mCursorUtils = new CursorUtils(this.getApplicationContext());
		mCursorUtils.setCursorEnable(false);
		
		mMusicPlayListListAdapter = new MusicPlayListListAdapter(this);
		mMusicPlayListFileListAdapter = new MusicPlayListFileListAdapter(this);
		mMusicPlayListMenuListAdapter = new MusicPlayListMenuListAdapter(this);

		// Opens the browser in the folder of the last play list entry, e.g.
		// "/mnt/sdcard/music/a.mp3" becomes "/mnt/sdcard/music".
		if(mMusicPlayList.size() != 0) {
			mFileListCurDirPath = mMusicPlayList.get(mMusicPlayList.size()-1).getAbsolutePath();
			mFileListCurDirPath = mFileListCurDirPath.substring(0, mFileListCurDirPath.lastIndexOf("/"));	
		}
		
		// The layout must be set before initLayout looks up views, and initLayout must run before
		// setFileList, which writes the path label and selects a row in the file ListView.
		setContentView(R.layout.music_playlist);
		
		initLayout();
		setFileList();
		setPlayListMenu();
		
		mListViewPlayListList.setAdapter(mMusicPlayListListAdapter);
		mListViewPlayListFileList.setAdapter(mMusicPlayListFileListAdapter);
		mListViewPlayListMenu.setAdapter(mMusicPlayListMenuListAdapter);
		
	}

	/**
	 * Play list mode gets four rows: Add, Delete, Select all, Cancel. Browser mode drops Delete
	 * and gets three, so the click handler's position checks mean different actions in each mode.
	 */
	private void setPlayListMenu() {
		mMusicPlayListMenu.clear();
		
		if(isFocusPlayList) {
			mMusicPlayListMenu.add(new FileInfo(this.getResources().getString(R.string.menu_add), 2, ADD));
			mMusicPlayListMenu.add(new FileInfo(this.getResources().getString(R.string.menu_delete), 2, DELETE));
			mMusicPlayListMenu.add(new FileInfo(this.getResources().getString(R.string.menu_selectall), 2, SELECTALL));
			mMusicPlayListMenu.add(new FileInfo(this.getResources().getString(R.string.menu_cancel), 2, CANCEL));
		} else {
			mMusicPlayListMenu.add(new FileInfo(this.getResources().getString(R.string.menu_add), 2, ADD));
			mMusicPlayListMenu.add(new FileInfo(this.getResources().getString(R.string.menu_selectall), 2, SELECTALL));
			mMusicPlayListMenu.add(new FileInfo(this.getResources().getString(R.string.menu_cancel), 2, CANCEL));
		}
	} 

	
	/* Get Up folder path, and set FileList */
	private void upFolder() {
		// getUpFolder relies on the manager's state, which setFileList last set by opening
		// mFileListCurDirPath; at the root the path is kept and the same folder is listed again.
		if(canGoUp()) 
			mFileListCurDirPath = mFileManager.getUpFolder();
		
		setFileList();
	}
	
	/* Set current folder path, and set FileList */
	private void setFolder(String pDir) {
        mFileListCurDirPath = pDir;
        setFileList();
	}
	
	/* Set mMusicPlayListFileList showed in the UI */
	private void setFileList() {
		// The row list and the manager are both cleared first, so rows from the previous folder
		// never mix with the new ones.
		mDirectoryCnt = 0;
		
		Log.d("MusicPlayListActivity", "mMusicPlayListFileList() mMusicPlayList cur path: " + mFileListCurDirPath);
        mFileManager.clear();
        mMusicPlayListFileList.clear();
		
		// The Up folder row always sits at index 0 when present; the click handler checks both
		// that index and the name before going up.
		if(canGoUp()) {
			mMusicPlayListFileList.add(new FileInfo("Up folder", 1, 0, true));
			mDirectoryCnt ++;
		}
		
        // Folders and music files come back name-sorted; updatePlayList's index arithmetic assumes
        // the music list keeps this order until Add is pressed.
        mFileManager.openPath(FileManager.MODE_MUSIC, mFileListCurDirPath, null);
		mFileManager.sort(FileManager.ModeSort.SORT_NAME);
		
		ArrayList<FolderInfo> temp = mFileManager.getFolderList();

		for (int i = 0; i < temp.size(); i++) {
			mMusicPlayListFileList.add(new FileInfo(temp.get(i)));			
			mDirectoryCnt ++;
		}
		
		ArrayList<FileInfo> temp2 = mFileManager.getFileList(FileManager.MODE_MUSIC);

		for (int i = 0; i < temp2.size(); i++) {			
			mMusicPlayListFileList.add(new FileInfo(temp2.get(i)));
		}
		
		mMusicPlayListFileListAdapter.notifyDataSetChanged();
		
		// The label drops the root prefix and one "/sdX/" segment, e.g. "/mnt/sda/song" becomes
		// "/sda/song" and then "/song"; the root itself shows "/".
		if(mFileListCurDirPath.length() > ROOT_DIR.length()) {
			mTextViewCurPath.setText(mFileListCurDirPath.replaceFirst(ROOT_DIR, "").replaceFirst("/sd[a-z]/", "/") );
		} else {
			mTextViewCurPath.setText("/");
		}
		
		if(mListViewPlayListFileList.getCount() > 0) 
			mListViewPlayListFileList.setSelection(0);
	}
	
	private void addPlayListFile() {
		ArrayList<FileInfo> temp = mFileManager.getFileList(FileManager.MODE_VIDEO);

		for (FileInfo fi : temp) {				
			mMusicPlayList.add(fi);
		}
	}
	
	private void addPlayListFile(FileInfo pFile) {
		mMusicPlayList.add(pFile);
	}
	
	private void addPlayListFolder() {
		ArrayList<FileInfo> temp = mFileManager.getFileList(FileManager.MODE_VIDEO);

		for (FileInfo fi : temp) {				
			mMusicPlayList.add(fi);
		}
	}	
	
	/**
	 * Decodes a drawable resource and scales it to 256 by 256 with filtering.
	 */
	private Bitmap makeBitmap(int resId) {
		return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), resId), 256, 256, true);
	}
	
    /**
     * Rows of the play list pane. Row text is grey for curPlayIdx and white for the rest, and the
     * checkbox mirrors each FileInfo's own check flag rather than the ListView's choice state.
     */
    public class MusicPlayListListAdapter extends BaseAdapter {
    	private final LayoutInflater mInflater;
		private final Context mContext;	

    	public MusicPlayListListAdapter(Context c) {
    		mContext = c;
    		mInflater = LayoutInflater.from(mContext);
		}
    	
		/**
		 * Returns the position, not the FileInfo; callers index the backing lists directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public int getCount() {
			return mMusicPlayList.size();
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				 convertView = mInflater.inflate(R.layout.music_playlist_list_item, parent, false);
			}

			ImageView imageview = (ImageView) convertView.findViewById(R.id.id_music_playlist_list_img);
			CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.id_music_playlist_list_chk);
			TextView textView = (TextView) convertView.findViewById(R.id.id_music_playlist_list_text);

			try {				
				if(position == curPlayIdx)
					textView.setTextColor(Color.GRAY);
				else
					textView.setTextColor(Color.WHITE);
				
				imageview.setVisibility(View.GONE);

				checkbox.setChecked(mMusicPlayList.get(position).isCheck());
				// The checkbox takes no focus or clicks, so a press reaches the ListView's item
				// listener, which toggles the entry and redraws.
				checkbox.setFocusable(false);
				checkbox.setClickable(false);

				textView.setText(mMusicPlayList.get(position).getFileName());
			} catch (ClassCastException e) {
				e.printStackTrace();
			}				
			
			return convertView;
		}
    }
    
    public class MusicPlayListFileListAdapter extends BaseAdapter {
    	private final LayoutInflater mInflater;
		private final Context mContext;	

    	public MusicPlayListFileListAdapter(Context c) {
    		mContext = c;
    		mInflater = LayoutInflater.from(mContext);
		}
    	
		public Object getItem(int position) {
			return position;
		}

		public int getCount() {
			return mMusicPlayListFileList.size();
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				 convertView = mInflater.inflate(R.layout.music_playlist_file_item, parent, false);
			}

			ImageView imageview = (ImageView) convertView.findViewById(R.id.id_music_playlist_filelist_img);
			CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.id_music_playlist_filelist_chk);
			TextView textView = (TextView) convertView.findViewById(R.id.id_music_playlist_filelist_text);

			try {				
				// Folder rows hide the checkbox and show an icon; file rows show a checkbox driven
				// by FileInfo.isCheck.
				if(mMusicPlayListFileList.get(position).isDirectory()) {
					checkbox.setVisibility(View.GONE);	
					imageview.setVisibility(View.VISIBLE);					
					
					// Relies on parent being a ListView; a ClassCastException is caught below and
					// the row is returned as filled so far.
					checkbox.setChecked(((ListView) parent).isItemChecked(position)); // set checked for folder
					checkbox.setFocusable(false);
					checkbox.setClickable(false);
					
					// Up folder and folder rows are told apart only by comparing this icon value
					// with the MusicPlayListFileType ordinals 0 and 1.
					int icon = mMusicPlayListFileList.get(position).getIcon();
					if(icon == MusicPlayListFileType.UPFOLDER.ordinal()) {
						imageview.setImageDrawable(getResources().getDrawable(R.drawable.music_playlist_icon_upfolder));
					} else if(icon == MusicPlayListFileType.FOLDER.ordinal()) {
						imageview.setImageDrawable(getResources().getDrawable(R.drawable.music_playlist_icon_folder));						
					}
					
					textView.setText(mMusicPlayListFileList.get(position).getFileName());
				} else {
					checkbox.setVisibility(View.VISIBLE);
					imageview.setVisibility(View.GONE);

					checkbox.setChecked(mMusicPlayListFileList.get(position).isCheck());
					checkbox.setFocusable(false);
					checkbox.setClickable(false);

					textView.setText(mMusicPlayListFileList.get(position).getFileName());
				}
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		
			return convertView;
		}
    }    
  
    public class MusicPlayListMenuListAdapter extends BaseAdapter {
    	private final LayoutInflater mInflater;
		private final Context mContext;	

    	public MusicPlayListMenuListAdapter(Context c) {
    		mContext = c;
    		mInflater = LayoutInflater.from(mContext);
		}
    	
		public Object getItem(int position) {
			return position;
		}

		public int getCount() {
			return mMusicPlayListMenu.size();
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				 convertView = mInflater.inflate(R.layout.music_playlist_menu_item, parent, false);
			}

			ImageView imageview = (ImageView) convertView.findViewById(R.id.id_music_playlist_menu_img);
			TextView textView = (TextView) convertView.findViewById(R.id.id_music_playlist_menu_text);

			try {				
				// The icon value selects the image; any value other than 0, 1 or 2 falls to the
				// Cancel image.
				int icon = mMusicPlayListMenu.get(position).getIcon(); 
				
				if(icon == MusicPlayListMenu.ADD.ordinal()) {
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.music_playlist_icon_add));
					textView.setText(mMusicPlayListMenu.get(position).getFileName());
				} else if(icon == MusicPlayListMenu.DELETE.ordinal()) {
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.music_playlist_icon_delete));
					textView.setText(mMusicPlayListMenu.get(position).getFileName());
				} else if(icon == MusicPlayListMenu.SELECTALL.ordinal()) {
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.music_playlist_icon_selectall));
					textView.setText(mMusicPlayListMenu.get(position).getFileName());					
				} else {
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.music_playlist_icon_cancel));
					textView.setText(mMusicPlayListMenu.get(position).getFileName());					
				}
				
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		
			return convertView;
		}
    }        
    
	/* iniLayout : Listener set for ListView[0, 1, 2] */
	private void initLayout() 
	{
		mPlayListLayout = (LinearLayout) findViewById(R.id.id_music_playlist_playlist_layout);
		mFileListLayout = (LinearLayout) findViewById(R.id.id_music_playlist_filelist_layout);
		mMenuListLayout = (LinearLayout) findViewById(R.id.id_music_playlist_menulist_layout);
		// The browser pane starts hidden; the menu's Add row in play list mode reveals it.
		mFileListLayout.setVisibility(View.GONE);
		
		mTextViewCurPath = (TextView) findViewById(R.id.id_music_playlist_curpath);
		mTextViewCurPath.setSelected(true);
		
		mListViewPlayListList = (ListView) findViewById(R.id.id_music_playlist_playlist);
		mListViewPlayListFileList = (ListView) findViewById(R.id.id_music_playlist_filelist);
		mListViewPlayListMenu = (ListView) findViewById(R.id.id_music_playlist_menulist);
		
		// Multiple choice mode is set, but the drawn checkboxes come from FileInfo flags;
		// clearChoices in updatePlayList resets the ListView's own state.
		mListViewPlayListList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);		
		mListViewPlayListFileList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		mListViewPlayListList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
                // Marks or unmarks the entry and redraws the rows, so its checkbox follows.
                mMusicPlayList.get(position).setCheck();
                mMusicPlayListListAdapter.notifyDataSetChanged();
			}
        	
        });
		
		mListViewPlayListFileList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				if(mMusicPlayListFileList.get(position).isDirectory()) {
					// A folder row at index 0 is the Up row only while going up is allowed and its
					// name matches; any other folder row opens its absolute path.
					if(canGoUp() && (position == 0) && ("Up folder".equals(mMusicPlayListFileList.get(position).getFileName()))) {
						upFolder();
					} else {	
						setFolder(mMusicPlayListFileList.get(position).getAbsolutePath());
					}
				} else {
					mMusicPlayListFileList.get(position).setCheck();
					mMusicPlayListFileListAdapter.notifyDataSetChanged();
				}
			}
        });
		
		mListViewPlayListFileList.setOnKeyListener(new View.OnKeyListener() {	
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				boolean returnValue = false;
	            // Only key presses are handled; releases fall through unconsumed.
	            if (event.getAction() == KeyEvent.ACTION_DOWN) {
	                switch (keyCode) {
	                    case KeyEvent.KEYCODE_DPAD_LEFT:
	                    	// In browser mode, consuming left keeps focus from leaving the file
	                    	// list for the play list pane.
	                    	if(!isFocusPlayList)
	                    		returnValue = true;

	                        break;
	                    case KeyEvent.KEYCODE_BACK:
	                    	hideFileList();
	                        returnValue = true;
	                        break;
	                }
	            }
	            
	            return returnValue;
			}		
		});
		
       	mListViewPlayListMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				// Positions match MusicPlayListMenu ordinals only in play list mode. In browser
				// mode the menu is Add, Select all, Cancel, so position 1 is Select all (handled
				// under DELETE) and position 2 is Cancel (handled under SELECTALL).
				if(position == MusicPlayListMenu.ADD.ordinal()) {
					if(isFocusPlayList) {
						isFocusPlayList = false;
						updateMenuList();
						mFileListLayout.setVisibility(View.VISIBLE);
						mListViewPlayListFileList.requestFocus();
					} else 
						updatePlayList(UpdatePlayList.ADD.ordinal());						
				} else if (position == MusicPlayListMenu.DELETE.ordinal()) { 
					if(isFocusPlayList) 
						updatePlayList(UpdatePlayList.DELETE.ordinal());
					else {
						// Browser mode, position 1: Select all flips selectAll2 and applies it to
						// the file rows.
						selectAll2 = !selectAll2;
						updatePlayList(UpdatePlayList.SELECTALL.ordinal());						
					}
				} else if (position == MusicPlayListMenu.SELECTALL.ordinal()) {
					if(isFocusPlayList) {
						selectAll1 = !selectAll1;
						updatePlayList(UpdatePlayList.SELECTALL.ordinal());						
					} else {
						// Browser mode, position 2: Cancel resets the browser toggle and returns
						// to the play list pane, as hideFileList does.
						selectAll2 = false;
						isFocusPlayList = true;		
						updateMenuList();
						mFileListLayout.setVisibility(View.GONE);
						mListViewPlayListList.requestFocus();
					}
				} else if(position == MusicPlayListMenu.CANCEL.ordinal()) {
					selectAll1 = false;
					
					if(isFocusPlayList) 
						updatePlayList(UpdatePlayList.CANCEL.ordinal());
					else
						hideFileList();
				}
			}
        });
		
		mListViewPlayListMenu.setOnKeyListener(new View.OnKeyListener() {	
			public boolean onKey(View v, int keyCode, KeyEvent event) {
	            
				boolean returnValue = false;
	            
	                // No action check here, so both press and release of the left key move focus
	                // and are consumed.
	                switch (keyCode) {	                    
	                    case KeyEvent.KEYCODE_DPAD_LEFT:	                    	
	                    	// isShown is true only when the view and all its ancestors are
	                    	// visible, i.e. while the browser pane is open.
	                    	if(mListViewPlayListFileList.isShown()) 
	                    		mListViewPlayListFileList.requestFocus();
	                    	else
	                    		mListViewPlayListList.requestFocus();
	                    	
	                    	returnValue = true;
	                        break;
	                }

	            return returnValue;
			}		
		});
       	
	}
	
	/**
	 * Returns the menu to play list mode before hiding the pane, so the rebuilt menu matches the
	 * visible pane.
	 */
	protected void hideFileList() {
		isFocusPlayList = true;		
		updateMenuList();
		mFileListLayout.setVisibility(View.GONE);
		mListViewPlayListList.requestFocus();
	}

	/**
	 * For the three mount prefixes, up is refused only when the last slash is at index 3 or lower;
	 * "/mnt/sdcard" has it at 4, so going up to "/mnt" is allowed. Other paths may go up when
	 * longer than "/mnt".
	 */
	private boolean canGoUp() {
		boolean can = true;
		if (mFileListCurDirPath.startsWith(EXTERNAL_SDCARD)
				|| mFileListCurDirPath.startsWith(INTERNAL_SDCARD)
				|| mFileListCurDirPath.startsWith(ESATA)) {

			if ((mFileListCurDirPath.lastIndexOf("/")) <= (ROOT_DIR.length() - 1)) {
				can = false;
			} else {
				can = true;
			}
		} else {
			if (mFileListCurDirPath.length() <= ROOT_DIR.length()) {
				can = false;
			} else {
				can = true;
			}
		}
		return can;
	}
	
	private void updatePlayList(int pButton) {
		if(pButton == UpdatePlayList.ADD.ordinal()) {
			ArrayList<FileInfo> temp = mFileManager.getFileList(FileManager.MODE_MUSIC); 
			for(int i=0;i<temp.size();i++) {
				// File rows follow the Up folder row and the folder rows, so music file i sits
				// at row mDirectoryCnt + i. This holds only while the music list keeps the
				// name-sorted order that setFileList used to build the rows.
				if(mMusicPlayListFileList.get(mDirectoryCnt+i).isCheck()) {
					// The manager's FileInfo is the one flagged and appended; the displayed row is
					// then toggled back off so it shows unchecked.
					temp.get(i).setPlaylist(true);
					addPlayListFile(temp.get(i));
					mMusicPlayListFileList.get(mDirectoryCnt+i).setCheck();
				}
			}
			
			runOnUiThread(new Runnable() {
				public void run() {
					mListViewPlayListFileList.clearChoices();				
					mMusicPlayListFileListAdapter.notifyDataSetChanged();
					mMusicPlayListListAdapter.notifyDataSetChanged();
				}
			});
			
		} else if(pButton == UpdatePlayList.DELETE.ordinal()) {
			
			// Walks backwards so removing entry i does not shift the entries still to be visited.
			for(int i = mMusicPlayList.size()-1 ; i>=0 ; i--) {				
				if(mMusicPlayList.get(i).isCheck()) {
					mMusicPlayList.get(i).setPlaylist(false);
					mMusicPlayList.remove(i);
					
					// Trace: five entries with curPlayIdx 3 and entries 1 and 3 checked. Removing
					// 3 sends the stop broadcast and leaves the index at 3; removing 1 then moves
					// it to 2, still the same song.
					if(i == MusicPlayListActivity.curPlayIdx) {
						Intent intent = new Intent(MusicMediaPlayer.ACTION_MEDIAPLAYER_STOP_PLAY);
			            sendBroadcast(intent);
					} else if(i < MusicPlayListActivity.curPlayIdx)
						MusicPlayListActivity.curPlayIdx--;
					
					// Clamps after each removal, e.g. removing the last of five while it plays
					// leaves 3; an emptied list leaves -1, so no row is drawn grey.
					if(MusicPlayListActivity.curPlayIdx >= mMusicPlayList.size()) 
						MusicPlayListActivity.curPlayIdx = mMusicPlayList.size() - 1;
				}
			}
 
			runOnUiThread(new Runnable() {
				public void run() {
					mMusicPlayListListAdapter.notifyDataSetChanged();	
					mListViewPlayListList.clearChoices();
				}
			});
		} else if(pButton == UpdatePlayList.SELECTALL.ordinal()) {			
			if(isFocusPlayList) {
				// setCheck with an argument sets the flag, unlike the no-argument setCheck the
				// click handlers use to toggle it.
				for(int i=0;i<mMusicPlayList.size();i++) 
					mMusicPlayList.get(i).setCheck(selectAll1);
				
				runOnUiThread(new Runnable() {
					public void run() {
						mMusicPlayListListAdapter.notifyDataSetChanged();
					}
				});				
			} else {
				// Starts at mDirectoryCnt so the Up folder and folder rows are never checked.
				for(int i=mDirectoryCnt;i<mMusicPlayListFileList.size();i++) 
					mMusicPlayListFileList.get(i).setCheck(selectAll2);
				
				runOnUiThread(new Runnable() {
					public void run() {
						mMusicPlayListFileListAdapter.notifyDataSetChanged();
					}	
				});				
			}
		} else if(pButton == UpdatePlayList.CANCEL.ordinal()) {
			// Cancel in play list mode closes the whole screen; unsaved checks stay on the shared
			// FileInfo entries.
			finish();
		}
	}
	
	/**
	 * Keeps only entries whose playlist flag is set, walking backwards so removals do not skip
	 * entries; Add sets that flag and Delete clears it.
	 */
	public static void removeNotPlayList() {
		for(int i=mMusicPlayList.size()-1;i>=0;i--) {
			if(mMusicPlayList.get(i).isPlaylist() == false) 
				mMusicPlayList.remove(i);
		}
	}
	
	/**
	 * Rebuilds the items from isFocusPlayList before redrawing, so callers must set that flag
	 * first.
	 */
	private void updateMenuList() {
		setPlayListMenu();
		
		runOnUiThread(new Runnable() {
			public void run() {
				mMusicPlayListMenuListAdapter.notifyDataSetChanged();
			}
		});
	}
	
    private Handler mMusicPlayListHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
    @Override
    protected void onResume() {
    	// Turns the cursor off again each time the screen returns, matching onPause, which turns
    	// it back on.
    	super.onResume();
    	mCursorUtils.setCursorEnable(false);
    }

    @Override
    protected void onPause() {    
    	super.onPause();
    	// Restores the cursor that onCreate and onResume turn off.
    	mCursorUtils.setCursorEnable(true);
    }            
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
    	// if files list is showing, hide the files list
        if (KeyEvent.KEYCODE_BACK == keyCode) {
        	// With the browser open, Back closes it and returns true, so the activity stays open;
        	// otherwise the default handling runs and usually finishes the screen.
        	if(mFileListLayout.isShown()) {
        		hideFileList();
        	} else {
                ret = super.onKeyDown(keyCode, event);
        	}
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        
        return ret;
    }	
}
