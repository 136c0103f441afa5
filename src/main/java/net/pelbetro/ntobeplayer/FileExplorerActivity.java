/*
 * Shows storage under /mnt as a grid of folders, music, video and image entries, loaded and sorted
 * by FileManager and drawn by GridViewAdapter. Clicking a folder cell reloads the grid through
 * openPath, and clicking a file hands it to the music, photo or video player activity. Media mount
 * and unmount broadcasts go through mHandler, which returns the view to the root when storage
 * changes. The back key climbs one folder or asks to exit, and the menu key opens a sort dialog
 * whose result re-sorts the list and refreshes the grid. onCreate returns early unless the device
 * checks pass, and then no layout, receiver or listing is set up.
 */
package net.pelbetro.ntobeplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.innoapi.InnoControlApi;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;

import net.pelbetro.ntobeplayer.photo.PhotoPlayerActivity;
import net.pelbetro.ntobeplayer.utils.CursorUtils;
import net.pelbetro.ntobeplayer.utils.FileInfo;
import net.pelbetro.ntobeplayer.utils.FileManager;
import net.pelbetro.ntobeplayer.utils.FolderInfo;
import net.pelbetro.ntobeplayer.utils.ImageThumbSetter;
import net.pelbetro.ntobeplayer.utils.nLog;

public class FileExplorerActivity extends Activity {

	/**
	 * Created only after the device checks in onCreate pass. When it stays null, the calls in
	 * onResume and onPause throw and their empty catch blocks absorb it.
	 */
	CursorUtils mCursorUtils;

	/**
	 * Message code that makes mHandler redraw every grid cell and reset the thumbnail setter; it
	 * is sent after a re-sort and, delayed, after a cell fails to set its icon.
	 */
	public static int WHAT_NOTIFY_FILEINFO_UPDATED = 100;

	/**
	 * Sent by mBroadcastReceiver when a volume is unmounted or mounted; handleMessage compares
	 * msg.what against these values.
	 */
	protected int WHAT_NOTIFY_MEDIA_UNMOUNTED = 300;
	protected int WHAT_NOTIFY_MEDIA_MOUNTED = 400;
	protected static final int WHAT_SETVIEW = 200;

	private static final String TAG = "FileExplorerActivity";
	private FileManager mFileManager;
	private ImageThumbSetter mImageThumbSetter;
	private GridView mGridView;
	/**
	 * Grid sizes chosen by openPath per mode and stored in mGridSize, which getView multiplies by
	 * the adapter page.
	 */
	private static final int COUNT_COMMON_ITEM = 15;
	private static final int COUNT_ALL_ITEM = 16;

	private GridViewAdapter mGridViewAdapter;
	private String mInitPath;
	private Context mContext;
	private TextView mTextViewPath;

	/**
	 * Both counters are reset by openPath; mCountPage is then always set to 1.
	 */
	private int mCountItems; // total file count
	private int mCountPage; // total page count
	String mPresentPath;
	int mPage = 0;
	protected int mSelectedPosition = 0;
	private int mMode = FileManager.MODE_ALL;
	public int mGridSize = 0;
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * True after the last openPath threw or FileManager.openPath returned false; a later mount
	 * event uses it to retry the root.
	 */
	private boolean mIsFirst = false;
	/**
	 * Set when every volume is gone, so the next mount event reloads the root, after which it is
	 * cleared.
	 */
	protected boolean mIsUnmounted = false;

	/**
	 * Handler() binds to the looper of the thread that builds the activity, the main thread, so
	 * grid changes requested by broadcasts and by FileManager, which receives this handler in
	 * openPath, run on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			nLog.e("", "tester " + msg);
			if (msg.what == WHAT_NOTIFY_FILEINFO_UPDATED) {
				// Rebuilding the cells calls getView again for each visible position, and the
				// thumbnail setter is reset alongside it.
				mGridViewAdapter.notifyDataSetChanged();
				mImageThumbSetter.reset();

			} else if (msg.what == WHAT_NOTIFY_MEDIA_UNMOUNTED) {
				// Both checks run, so when all storage is gone and the current folder was on it,
				// the root is reopened twice.
				if (mFileManager.isUnmountedAll()) {
					mIsUnmounted = true;
					openPath(mInitPath);
				}

				if (mFileManager.isUnmountedPresent()) {
					openPath(mInitPath);
				}
			} else if (msg.what == WHAT_NOTIFY_MEDIA_MOUNTED) {
				// On mount the root is reloaded if everything had been unmounted, the last load
				// failed, or the view is already at the top where the new volume must appear;
				// otherwise the current folder stays open.
				if(mIsUnmounted || mIsFirst || !mFileManager.canGoUp())
					openPath(mInitPath);
				mIsUnmounted = false;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any failed check or thrown exception returns before setContentView, leaving the activity
		// blank with no receiver registered and mFileManager, mGridView and mImageThumbSetter
		// null.
		try {

			String test = SystemProperties.get("cursor.mode.default");
			if (test == null)
				return;

			// check valid project
			String manufaturer = SystemProperties.get("ro.product.manufacturer");

			// This reduces to requiring the manufacturer property to equal one of the two listed
			// values.
			if (manufaturer == null
					|| (manufaturer != null 
					&& !manufaturer.equals("Pelbetro") 
					&& !manufaturer.equals("Kaonmedia")))
				return;

			InnoControlApi mInnoControlApi;

			mInnoControlApi = new InnoControlApi(this);

			// setVerify must return exactly 10203 for start-up to continue.
			if (mInnoControlApi.setVerify() != 10203)
				return;

			// control cursor
			mCursorUtils = new CursorUtils(getApplicationContext());
			mCursorUtils.setCursorEnable(false);
		} catch (Exception e1) {
			return;
		}

		// Must exist before openPath, because getView hands photo cells to it.
		mImageThumbSetter = new ImageThumbSetter(getResources());

		setContentView(R.layout.file_explorer);
		mContext = this;

		try {
			// Only logs the installed version name; a missing package prints the exception and
			// start-up continues.
			PackageManager pmManager = this.getPackageManager();
			PackageInfo packageInfo = pmManager.getPackageInfo(
					"net.pelbetro.ntobeplayer", PackageManager.GET_INSTRUMENTATION);
			String str = packageInfo.versionName;
			Log.e("ntobeplayer", "VersionName = " + str);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context cont, Intent intent) {
				// The two action checks are independent ifs, and each sends its own message to
				// mHandler.
				if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
					mHandler.sendEmptyMessage(WHAT_NOTIFY_MEDIA_MOUNTED);
				}
				if(intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)){
					mHandler.sendEmptyMessage(WHAT_NOTIFY_MEDIA_UNMOUNTED);
				}
			}
		};
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		localIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);

		// Media mount intents carry a file: URI for the mount point, and an intent with data only
		// matches a filter that lists its scheme, so without this line neither action would
		// arrive.
		localIntentFilter.addDataScheme("file");
		registerReceiver(mBroadcastReceiver, localIntentFilter);

		mGridView = (GridView) findViewById(R.id.list_gridview);
		// mFileManager must exist before the adapter is set, since getCount reads its total size.
		mFileManager = new FileManager(this);

		mTextViewPath = (TextView) findViewById(R.id.textViewPath);

		// The root path, which openPath shows in the path bar as "/".
		mInitPath = "/mnt";

		mGridView.setSelector(R.drawable.list_all_focus);

		mGridViewAdapter = new GridViewAdapter(mContext, 0);
		mGridView.setAdapter(mGridViewAdapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The path is read from the cell's hidden text view because the adapter's getItem
				// returns null.
				TextView tv = (TextView) v.findViewById(R.id.textViewCommonPath);
				String path = (String) tv.getText();

				nLog.e("TAG", "tester itemclick " + path);

				// folder entries carry a "folder:" prefix in their hidden path view
				if (path.startsWith("folder:")) {
					// For example "folder:/mnt/sdcard/Music" opens "/mnt/sdcard/Music".
					openPath(path.substring("folder:".length()));

				}

				else {
					openFile(path);
				}

			}
		});

		// A TextView scrolls a marquee ellipsis only while selected, so long paths can scroll if
		// the layout asks for it.
		mTextViewPath.setSelected(true);

		// Runs last because openPath uses the path view, the grid and the file manager set up
		// above.
		openPath(mInitPath);

	}

	
	protected void showPrePage() {

	}

	
	/**
	 * Cycles music -> photo -> video -> music and reopens the root. MODE_ALL is left
	 * unchanged.
	 */
	protected void modeUp() {
		switch (mMode) {
		case FileManager.MODE_MUSIC:
			mMode = FileManager.MODE_PHOTO;
			break;

		case FileManager.MODE_VIDEO:
			mMode = FileManager.MODE_MUSIC;
			break;

		case FileManager.MODE_PHOTO:
			mMode = FileManager.MODE_VIDEO;
			break;
		}

		if (openPath(mInitPath) == false)
			nLog.e("TEST", "tester error open path");

	}

	/**
	 * Cycles music -> video -> photo -> music, the reverse of modeUp. It also reopens the root.
	 */
	protected void modeDown() {
		switch (mMode) {
		case FileManager.MODE_MUSIC:
			mMode = FileManager.MODE_VIDEO;
			break;

		case FileManager.MODE_VIDEO:
			mMode = FileManager.MODE_PHOTO;
			break;

		case FileManager.MODE_PHOTO:
			mMode = FileManager.MODE_MUSIC;
			break;
		}

		if (openPath(mInitPath) == false)
			nLog.e("TEST", "tester error open path");
	}

	/**
	 * Picks a player by file type; a path matching none of the three types does nothing.
	 */
	private void openFile(String path) {
		if (path != null) {
			Intent intent = new Intent();
			FileInfo f = new FileInfo(path);

			nLog.e(TAG, "================= - 1: " + path);

			if (f.isType(FileManager.MODE_MUSIC)) {
				nLog.e(TAG, "================= - FileInfo.TYPE_MP3");

				// Music starts with mode "EXPLORER" and the single file path and expects no
				// result.
				intent.setComponent(new ComponentName("net.pelbetro.ntobeplayer",
						"net.pelbetro.ntobeplayer.music.MusicPlayerActivity"));
				intent.putExtra("mode", "EXPLORER");
				intent.putExtra("file", path);

				startActivity(intent);

			} else if (f.isType(FileManager.MODE_PHOTO)) {

				nLog.e(TAG, "================= - FileInfo.TYPE_JPG FileInfo.TYPE_PNG");

				// The photo list is handed over through a static setter, so it must be set before
				// the player starts.
				ArrayList<FileInfo> imagelist = mFileManager.getFileList(FileManager.MODE_PHOTO);

				PhotoPlayerActivity.setPlayLists(imagelist);
				intent.setComponent(new ComponentName("net.pelbetro.ntobeplayer",
						"net.pelbetro.ntobeplayer.photo.PhotoPlayerActivity"));

				intent.putExtra("path", path);
				intent.putExtra("show_name", true);
				// Request code 2 lets onActivityResult move the grid selection to the photo last
				// viewed.
				startActivityForResult(intent, 2);

			} else if (f.isType(FileManager.MODE_VIDEO)) {
				intent.putExtra("path", path);
				intent.putExtra("show_name", true);
				// The video player gets the clicked path plus every video path from FileManager.
				intent.putStringArrayListExtra("filelist", mFileManager.getVideoPathList());

				intent.setComponent(new ComponentName("net.pelbetro.ntobeplayer",
						"net.pelbetro.ntobeplayer.video.VideoReader"));

				startActivity(intent);

			}

		}

	}

	/**
	 * Reloads the file manager for a path and updates the path bar. It returns false only when
	 * loading throws. In that case mIsFirst stays true and mPresentPath keeps the previous folder.
	 * An empty or unreadable folder also leaves mIsFirst true.
	 */
	private boolean openPath(String path) {

		boolean result = true;

		// Counters and the manager are cleared first, so after a throw the manager holds no
		// entries.
		mCountItems = 0;
		mCountPage = 0;
		mPage = 0;

		mFileManager.clear();

		switch (mMode) {
		case FileManager.MODE_MUSIC:
		case FileManager.MODE_VIDEO:
		case FileManager.MODE_PHOTO:
			// The single-type modes use 15 cells and MODE_ALL uses 16.
			mGridSize = COUNT_COMMON_ITEM;
			break;

		case FileManager.MODE_ALL:
			mGridSize = COUNT_ALL_ITEM;
			break;
		}

		// Path bar examples: "/mnt" shows "/", "/mnt/sdcard/Music" shows "/sdcard/Music",
		// "/mnt/usb" shows "/usb", and "/mnt/usb/sda/Music" drops "/mnt" and the first "/sdX/"
		// segment to show "/usb/Music".
		if (path.equals(mInitPath)) {
			mTextViewPath.setText("/");
		} else {
			if (path.startsWith("/mnt/exSDcard") || path.startsWith("/mnt/sdcard") || path.startsWith("/mnt/esata")) {
				mTextViewPath.setText(path.substring("/mnt".length()));

			} else {

				// Searches for a slash after "/mnt/", i.e. from index 5, to tell a bare mount
				// point from a deeper folder.
				int secondFolderIndex = path.indexOf("/", "/mnt/".length());
				if (secondFolderIndex >= 0)
					mTextViewPath.setText(path.replaceFirst("/mnt", "").replaceFirst("/sd[a-z]/", "/"));
				else
					mTextViewPath.setText(path.substring("/mnt".length()));

			}
		}

		// Cleared before loading so a successful load of a non-empty folder leaves it false.
		mIsFirst = false;
		try {
			if(mFileManager.openPath(mMode, path, mHandler) == false)
				mIsFirst = true;

			
			mCountItems = mFileManager.getTotalSize();
			nLog.e("", "openPath CountItems " + mCountItems);

			mCountPage = 1;
			nLog.e("", "openPath mCountPage " + mCountPage);
		} catch (Exception e) {
			e.printStackTrace();
			mIsFirst = true;
			
			return false;
		}

		// mPresentPath still holds the folder just left, so going back from /mnt/sdcard/Music to
		// /mnt/sdcard selects the Music cell; a folder not in the new list selects cell 0, and the
		// very first load sets no selection.
		if (mPresentPath != null) {

			int selectIndex = mFileManager.getFolderIndex(new FolderInfo(mPresentPath));
			if (selectIndex >= 0) {
				mGridView.setSelection(selectIndex);
			} else
				mGridView.setSelection(0);
		}

		// Updated only after a load that did not throw, so the next call can find this folder
		// again.
		mPresentPath = path;
		return result;
	}

	/**
	 * Builds the exit confirmation. Yes finishes the activity, no only closes the dialog.
	 */
	private Dialog getDialogConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(R.string.exit).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		// Releasing back inside the dialog acts like yes: it finishes the activity and returns
		// true to consume the key.
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean isFinish = false;
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						finish();
						dialog.dismiss();
						isFinish = true;
					}
				}
				return isFinish;
			}
		});
		return alert;
	}

	/**
	 * Reports FileManager's total as its count and draws each cell from the folder, music, video
	 * and image lists in that order.
	 */
	public class GridViewAdapter extends BaseAdapter {

		private int mListPage;
		/**
		 * These stay 0 in the code shown; a value of 1 would add one blank cell, with its icon
		 * hidden, at the end of that section.
		 */
		private int folderDummy = 0;
		private int musicDummy = 0;
		private int videoDummy = 0;

		public GridViewAdapter(Context c, int page) {
			mListPage = page;
		}

		@Override
		public int getCount() {

			return mFileManager.getTotalSize();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}


		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = getLayoutInflater();
			int rootOffsetIndex = 0;

			// A new cell is inflated on every call instead of reusing convertView, so visibility
			// changes made for a photo never carry over to another entry.
			View MyView = mInflater.inflate(R.layout.file_explorer_grid_common_item, null);

			TextView tvTitle = (TextView) MyView.findViewById(R.id.textViewCommonTitle);
			TextView tvPath = (TextView) MyView.findViewById(R.id.textViewCommonPath);
			ImageView iv = (ImageView) MyView.findViewById(R.id.imageViewCommon);
			ImageView ivImg = (ImageView) MyView.findViewById(R.id.imageViewCommonImg);
			FileInfo fileinfo = null;
			FolderInfo folderinfo = null;

			// items are laid out as folders, then music, then video, then images
			int currentposition = mListPage * mGridSize + position - rootOffsetIndex;

			if (currentposition < mFileManager.getFolderCount() + folderDummy) {

				if (folderDummy == 1 && currentposition >= mFileManager.getFolderCount())
					iv.setVisibility(View.INVISIBLE);
				else {

					folderinfo = mFileManager.getFolerItem(currentposition);
					// Only MODE_ALL sets the folder icon; the single-type modes keep the layout's
					// default image.
					switch (mMode) {
					case FileManager.MODE_MUSIC:
					case FileManager.MODE_VIDEO:
					case FileManager.MODE_PHOTO:

						tvPath.setText("folder:" + folderinfo.getAbsolutePath());
						tvTitle.setText(folderinfo.getName());
						break;

					case FileManager.MODE_ALL:
						iv.setImageResource(R.drawable.list_all_fileicon_folder);
						tvTitle.setText(folderinfo.getName());
						tvPath.setText("folder:" + folderinfo.getAbsolutePath());
						break;
					}
				}

			}

			else if (mFileManager.getMusicCount() > 0
					&& currentposition < mFileManager.getFolderCount() + folderDummy + mFileManager.getMusicCount()
							+ musicDummy) {

				if (musicDummy == 1 && currentposition >= mFileManager.getFolderCount() + mFileManager.getMusicCount()
						+ folderDummy)
					iv.setVisibility(View.INVISIBLE);
				else {

					// Music index is the position minus the folders; with 3 folders, position 4
					// gives music index 1.
					fileinfo = mFileManager.getFileItem(FileManager.MODE_MUSIC,
							currentposition - mFileManager.getFolderCount() - folderDummy);

					tvTitle.setText(fileinfo.getFileName());
					tvPath.setText(fileinfo.getAbsolutePath());

					// A failing type check schedules a full grid refresh in 2000 ms through
					// mHandler instead of leaving the cell broken.
					try {
						if (fileinfo.isType(FileManager.MODE_MUSIC)) {
							iv.setImageResource(R.drawable.list_all_fileicon_music);
						}

						// This if is separate from the music check, so every entry is tested for
						// video and then photo as well; a photo hides the icon and shows the
						// thumbnail view filled by the thumbnail setter.
						if (fileinfo.isType(FileManager.MODE_VIDEO))
							iv.setImageResource(R.drawable.list_all_fileicon_video);
						else if (fileinfo.isType(FileManager.MODE_PHOTO)) {

							iv.setVisibility(View.GONE);
							ivImg.setVisibility(View.VISIBLE);
							mImageThumbSetter.setImageViewInfo(fileinfo, ivImg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessageDelayed(WHAT_NOTIFY_FILEINFO_UPDATED, 2000);
					}

				}

			}

			else if (mFileManager.getVideoCount() > 0
					&& currentposition < mFileManager.getFolderCount() + folderDummy + mFileManager.getMusicCount()
							+ musicDummy + mFileManager.getVideoCount() + videoDummy) {

				if (videoDummy == 1 && currentposition >= mFileManager.getFolderCount() + folderDummy
						+ mFileManager.getMusicCount() + musicDummy + mFileManager.getVideoCount())
					iv.setVisibility(View.INVISIBLE);
				else {

					// Video index subtracts folders and music; with 3 folders and 2 music files,
					// position 6 gives video index 1.
					fileinfo = mFileManager.getFileItem(FileManager.MODE_VIDEO, currentposition
							- mFileManager.getFolderCount() - mFileManager.getMusicCount() - folderDummy - musicDummy);

					tvTitle.setText(fileinfo.getFileName());
					tvPath.setText(fileinfo.getAbsolutePath());

					try {
						if (fileinfo.isType(FileManager.MODE_MUSIC)) {
							iv.setImageResource(R.drawable.list_all_fileicon_music);
						}

						if (fileinfo.isType(FileManager.MODE_VIDEO))
							iv.setImageResource(R.drawable.list_all_fileicon_video);
						else if (fileinfo.isType(FileManager.MODE_PHOTO)) {

							iv.setVisibility(View.GONE);
							ivImg.setVisibility(View.VISIBLE);
							mImageThumbSetter.setImageViewInfo(fileinfo, ivImg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessageDelayed(WHAT_NOTIFY_FILEINFO_UPDATED, 2000);
					}

				}

			}

			else if (mFileManager.getImageCount() > 0 && currentposition < getCount()) {

				// Images come last, so their index is the position minus everything before them;
				// position 11 gives image index 11 − getTotalSizeWithoutImg().
				fileinfo = mFileManager.getFileItem(
						FileManager.MODE_PHOTO,
						currentposition - mFileManager.getTotalSizeWithoutImg() - folderDummy - musicDummy
								- videoDummy);

				tvTitle.setText(fileinfo.getFileName());
				tvPath.setText(fileinfo.getAbsolutePath());

				try {

					if (fileinfo.isType(FileManager.MODE_MUSIC)) {
						iv.setImageResource(R.drawable.list_all_fileicon_music);
					}

					if (fileinfo.isType(FileManager.MODE_VIDEO))
						iv.setImageResource(R.drawable.list_all_fileicon_video);
					else if (fileinfo.isType(FileManager.MODE_PHOTO)) {

						iv.setVisibility(View.GONE);
						ivImg.setVisibility(View.VISIBLE);
						mImageThumbSetter.setImageViewInfo(fileinfo, ivImg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessageDelayed(WHAT_NOTIFY_FILEINFO_UPDATED, 2000);
				}

			}

			return MyView;
		}

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		nLog.e("", "tester keycode " + keyCode);

		int gotPosition = 0;

		// The menu key opens the sort dialog and then falls through to the scan code switch and
		// the superclass call.
		if (keyCode == KeyEvent.KEYCODE_MENU) {

			toggleMenu();
		}


		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back climbs one folder and returns openPath's result; at the top it asks to exit
			// instead.
			if (mFileManager.canGoUp()) {
				return openPath(mFileManager.getUpFolder());
			}
			getDialogConfirm().show();
			return true;
		}

		int scanCode = event.getScanCode();

		// scan codes 192/193 jump the selection back/forward by 14 items
		switch (scanCode) {
		case 192:

			if (mGridView.getCount() > 0) {
				// Example: selection 20 moves to 6; selection 10 gives −4 and is clamped to cell
				// 0.
				gotPosition = mGridView.getSelectedItemPosition() - 14;

				if (gotPosition > 0) {
					mGridView.setSelection(gotPosition);
				} else {
					mGridView.setSelection(0);
				}
			}
			break;

		case 193:

			if (mGridView.getCount() > 0) {
				// Example: with 30 cells, selection 20 gives 34, which is clamped to the last
				// cell, 29.
				gotPosition = mGridView.getSelectedItemPosition() + 14;
				if (gotPosition < mGridView.getCount()) {
					mGridView.setSelection(gotPosition);
				} else {
					mGridView.setSelection(mGridView.getCount() - 1);
				}
			}
			break;

		}

		return super.onKeyUp(keyCode, event);
	}

	private void toggleMenu() {
		showSubMenu();
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// The cursor is turned off while this screen is in front and back on in onPause; the
			// catch also absorbs a null mCursorUtils.
			mCursorUtils.setCursorEnable(false);
		} catch (Exception e) {

		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			mCursorUtils.setCursorEnable(true);
		} catch (Exception e) {

		}
	}

	private void showSubMenu() {
		ArrayList<String> menuList = new ArrayList<String>();
		// The current sort mode is passed as the preselected row. The row order name, time, size
		// must match indexes 0, 1 and 2 in onActivityResult.
		int nSelectedItem = mFileManager.getModeSort();
		Resources res = getResources();

		String title = res.getString(R.string.dialog_align_title);

		menuList.add(res.getString(R.string.file_explorer_list_filename));
		menuList.add(res.getString(R.string.file_explorer_list_time));
		menuList.add(res.getString(R.string.file_explorer_list_size));

		try {
			Intent i = new Intent(this, FileExplorerListDialog.class);
			i.putExtra("title", title);
			i.putExtra("selectedItem", nSelectedItem);
			i.putExtra("items", menuList);
			i.putExtra("count", menuList.size());

			// Request code 100 routes the choice to the sort branch of onActivityResult.
			startActivityForResult(i, 100);

		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				// A missing extra defaults to 0, i.e. sort by name.
				int nSelectedIndex = data.getIntExtra("selectedIndex", 0);
				switch (nSelectedIndex) {
				case 0:
					mFileManager.sort(FileManager.ModeSort.SORT_NAME);
					break;
				case 1:
					mFileManager.sort(FileManager.ModeSort.SORT_TIME);
					break;
				case 2:
					mFileManager.sort(FileManager.ModeSort.SORT_SIZE);
					break;
				}
				// Sorting changes the order under existing cells, so the grid is redrawn through
				// the handler.
				mHandler.sendEmptyMessage(WHAT_NOTIFY_FILEINFO_UPDATED);
			}
		} else if (requestCode == 2) {
			int curPhotoIndex = data.getIntExtra("curPhotoIndex", -1);
			if (curPhotoIndex >= 0) {
				// Images are the last cells, so the photo at index 2 in a 14-cell grid with 5
				// images is cell 14 − 5 + 2 = 11.
				mGridView.setSelection(mGridView.getCount() - mFileManager.getImageCount() + curPhotoIndex);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Matches the registerReceiver call in onCreate, which an early return there skips.
		if (mBroadcastReceiver != null)
			unregisterReceiver(mBroadcastReceiver);

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Reads the title tag of the media file in params[0], then once per available charset
	 * re-encodes the title as EUC-KR bytes, decodes them as UTF-8, logs the result and sleeps 3
	 * seconds.
	 */
	class TestTask extends AsyncTask<String, Void, Void> {
		Context mContext;

		public TestTask(Context context) {
			mContext = context;
		}

		@Override
		protected Void doInBackground(String... params) {
			MediaMetadataRetriever mr = new MediaMetadataRetriever();
			mr.setDataSource(params[0]);
			String title = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

			SortedMap<String, Charset> cset = Charset.availableCharsets();
			Iterator<Charset> iCharset = cset.values().iterator();

			while (iCharset.hasNext()) {
				iCharset.next();
				// Each pass decodes the result of the previous pass, not the original title.
				nLog.e("load UTF-8 charset= EUC-KR " + (title = new String(title.getBytes(Charset.forName("EUC-KR")),
						Charset.forName("UTF-8"))));
				Toast.makeText(mContext, title, Toast.LENGTH_SHORT);
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return null;

		}

	}
}
