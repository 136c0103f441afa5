/*
 * Browses one directory at a time under /mnt, splitting its entries into folder, photo, music and
 * video lists that screens read by position, count or path. openPath resets all state through
 * clear, lists the folder, fills the lists, sorts them by name and notifies the handler. Later
 * sort calls reorder the same lists in place. canGoUp and getUpFolder derive the parent from
 * mPresentPath, and runFileInfoSetter starts queued tasks one per call.
 */
package net.pelbetro.ntobeplayer.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import net.pelbetro.ntobeplayer.FileExplorerActivity;

public class FileManager {
		
	
    public enum ModeSort {
        SORT_NAME,
        SORT_TIME,
        SORT_SIZE,
        SORT_TYPE,
    }
	
    
    final public static String SDCARD = "/mnt";
    final public static String INTERNAL_SDCARD = "/mnt/sdcard";
    final public static String EXTERNAL_SDCARD = "/mnt/exSDcard";
    final public static String ESATA = "/mnt/esata";
    

    public static final String PREFIX_FOLDER = "folder:";
    public static final String PREFIX_FILE = "file:";
    
	public static final int MODE_MUSIC = 0;
	public static final int MODE_VIDEO = 1;
	public static final int MODE_PHOTO = 2;
	public static final int MODE_ALL = 3;
	public static final int MODE_UNKNOWN = 4;

	private ArrayList<FileInfo> mArrayListFileInfoPhoto = new ArrayList<FileInfo>();
	private ArrayList<FileInfo> mArrayListFileInfoMusic = new ArrayList<FileInfo>();
	private ArrayList<FileInfo> mArrayListFileInfoVideo = new ArrayList<FileInfo>();
	private ArrayList<FolderInfo> mArrayListFolderInfo = new ArrayList<FolderInfo>();

	private String mPresentPath;

	/**
	 * Queue of background music-info tasks, emptied by clear; mFisIndex is the position of the
	 * next one runFileInfoSetter starts.
	 */
	public ArrayList<FileInfoSetter> mArrayFileInfoSetter = new ArrayList<FileInfoSetter>();
	private Object _SDCARD;

	private int mFisIndex = 0;

	private ModeSort mModeSort = ModeSort.SORT_NAME;
	
	/**
	 * Flipped at the start of every sort call, so calling sort twice with the same mode toggles
	 * between ascending and reversed.
	 */
	private boolean mSortReverse = true;

	private int mPhotoCount = 0;
	private int mMusicCount = 0;
	private int mVideoCount = 0;
	
	private Handler mHandler;
	public FileManager(Context c) {
		mArrayListFileInfoPhoto.clear();
		mArrayListFolderInfo.clear();
		
		mPresentPath = SDCARD;
	}
	
	/**
	 * Treats /mnt as all unmounted when it can't be listed or holds fewer than 7 entries; for
	 * example, 6 entries returns true.
	 */
	public boolean isUnmountedAll() {
		boolean result = false;		
		File f = new File(SDCARD);
		File[] list = f.listFiles();
		if (list == null || list.length < 7 ) {
			result = true;
		}		
		return result;
	}
	
	public boolean canGoUp() {
		boolean result = true;
		
		// Under the three named mounts, going up stops only when the last slash sits at index 3 or
		// lower; /mnt/sdcard has it at 4, so it can still go up. Any other path can go up only
		// while it is longer than the 4 characters of /mnt.
		if(mPresentPath.startsWith(EXTERNAL_SDCARD) || mPresentPath.startsWith(INTERNAL_SDCARD) || mPresentPath.startsWith(ESATA)) {
			if(mPresentPath.lastIndexOf("/") <= SDCARD.length() - 1) {
				result = false;
			}
		} else if (mPresentPath.length() <= SDCARD.length())
			result = false;

		return result;
	}
	
	/**
	 * Returns false, without sorting or notifying, when the folder can't be listed or is empty;
	 * clear and the new mPresentPath have already taken effect, so the lists stay empty.
	 */
	public boolean openPath(int type, String path, Handler handler) {
		boolean result = true;
		
		Log.e("", " openPath " + path);
		mHandler = handler;
		clear();

		mPresentPath = path;
		
		File f = new File(path);
		File[] list = f.listFiles();
		if (list == null || list.length == 0 ) {
			result = false;
		} else {
			for (int i = 0; i < list.length; i++) {
				Log.e("", "tracer openPath list: "+ list[i].getAbsolutePath());
				if (list[i].isDirectory()) {
					Log.e("", "tracer openPath folder: "+ list[i].getAbsolutePath());
					// At /mnt itself these system folder names are skipped by exact,
					// case-sensitive match.
					if (SDCARD.equals(path) && ("asec".equals(list[i].getName())
							|| "iso".equals(list[i].getName())
							|| "obb".equals(list[i].getName())
							|| "secure".equals(list[i].getName())  || "smb".equals(list[i].getName()) || "usermem".equals(list[i].getName())))
						continue;

					// For short roots such as /mnt/usb (8 characters), each child directory is
					// flattened: all its entries, files included, become folder items, with PVR
					// skipped and no hidden check.
					if (path.length() < 11&& (path.startsWith("/mnt/usb") || path.startsWith(ESATA))) {
						File[] arrSubfile = list[i].listFiles();
						if(arrSubfile != null && arrSubfile.length > 0) {

							for(int j = 0; j < arrSubfile.length; j++) {
								FolderInfo FI = new FolderInfo(arrSubfile[j]);
								if (FI.isPVR()){
									continue;
								}
								mArrayListFolderInfo.add(FI);
							}
						}
					} else {
						FolderInfo FI = new FolderInfo(list[i]);
						if (!FI.isHidden() && ! FI.isPVR())
							mArrayListFolderInfo.add(FI);
					}
				} else {
					Log.e("", "tracer openPath file: "+ list[i].getAbsolutePath());
					FileInfo FI = new FileInfo(list[i]);
					// Each file lands in at most one list, checked as photo, then music, then
					// video; files of other types are dropped.
					if (FI.isType(FileManager.MODE_PHOTO)) {
						mPhotoCount++;
						mArrayListFileInfoPhoto.add(FI);
					} else if (FI.isType(FileManager.MODE_MUSIC)) {
						mMusicCount++;
						mArrayListFileInfoMusic.add(FI);
					} else if (FI.isType(FileManager.MODE_VIDEO)) {
						mVideoCount++;
						mArrayListFileInfoVideo.add(FI);
					}
				}
			}
		
			// clear left mSortReverse true, so this call turns it false and nothing is reversed.
			sort(ModeSort.SORT_NAME);
			
			if (handler != null) {
				handler.sendEmptyMessage(FileExplorerActivity.WHAT_NOTIFY_FILEINFO_UPDATED);
			}
		}
		
		return result;
	}

	/**
	 * Resets lists, counts, task queue and direction, but leaves mPresentPath, mModeSort and
	 * mHandler as they were.
	 */
	public void clear() {
		mArrayListFileInfoPhoto.clear();
		mArrayListFileInfoMusic.clear();
		mArrayListFileInfoVideo.clear();

		mArrayListFolderInfo.clear();
		mArrayFileInfoSetter.clear();
		mFisIndex = 0;

		mPhotoCount = 0;
		mVideoCount = 0;
		mMusicCount = 0;
		
		mSortReverse = true;
	}

	public int getTotalSize() {
		return mArrayListFileInfoPhoto.size() + mArrayListFolderInfo.size() + mArrayListFileInfoMusic.size() + mArrayListFileInfoVideo.size();
	}
	/**
	 * mPhotoCount equals the photo list size after openPath, so only photos drop out of the total.
	 */
	public int getTotalSizeWithoutImg() {
		return getTotalSize() - getImageCount();
	}
	
	public int getImageCount() {
		return mPhotoCount;
	}

	public int getVideoCount() {
		return mVideoCount;
	}

	public int getMusicCount() {
		return mMusicCount;
	}
	
	public int getFileCount() {
		return getTotalSize();
	}
	
	public int getFolderCount() {
		return mArrayListFolderInfo.size();
	}
	
	public ArrayList<FolderInfo> getFolderList() {
		return mArrayListFolderInfo;
	}
	
	/**
	 * Returns a shallow copy that callers may reorder freely; any other mode gives null.
	 */
	public ArrayList<FileInfo> getFileList(int mode) {
		ArrayList<FileInfo> temp = null;
	
		switch (mode) {
		case MODE_PHOTO:
			temp = (ArrayList<FileInfo>) mArrayListFileInfoPhoto.clone();
			break;
		case MODE_VIDEO:
			temp = (ArrayList<FileInfo>) mArrayListFileInfoVideo.clone();
			break;
		case MODE_MUSIC:
			temp = (ArrayList<FileInfo>) mArrayListFileInfoMusic.clone();
			break;
		}
		
		return temp;
	}

	/**
	 * Returns null rather than an empty list when there are no videos; the music and photo
	 * variants do the same.
	 */
	public ArrayList<String> getVideoPathList() {
		ArrayList<String> result = new ArrayList<String>();

		for (FileInfo fi : mArrayListFileInfoVideo) {
			result.add(fi.getAbsolutePath());
		}
		
		if (result.size() <= 0)
			result = null;
		
		return result;
	}

	public ArrayList<String> getMusicPathList() {
		ArrayList<String> result = new ArrayList<String>();
		
		for (FileInfo fi : mArrayListFileInfoMusic) {
			result.add(fi.getAbsolutePath());
		}
		
		if (result.size() <= 0)
			result = null;
		
		return result;
	}
	
	public ArrayList<String> getPhotoPathList() {
		ArrayList<String> result = new ArrayList<String>();
		
		for (FileInfo fi : mArrayListFileInfoPhoto) {
			result.add(fi.getAbsolutePath());
		}
		
		if (result.size() <= 0)
			result = null;
		
		return result;
	}

	public String getPWD(){
		return mPresentPath;
	}
	
	public FolderInfo getFolerItem(int position) {
		return mArrayListFolderInfo.get(position);
	}

	/**
	 * The single-argument form always reads the photo list.
	 */
	public FileInfo getFileItem(int position) {
		return mArrayListFileInfoPhoto.get(position);
	}
	/**
	 * Modes other than photo, video and music return null; an out-of-range position throws from
	 * ArrayList.get.
	 */
	public FileInfo getFileItem(int mode, int position) {
		FileInfo FI = null;
		
		switch (mode) {
		case MODE_PHOTO:
			FI = mArrayListFileInfoPhoto.get(position);
			break;
		case MODE_VIDEO:
			FI = mArrayListFileInfoVideo.get(position);
			break;
		case MODE_MUSIC:
			FI = mArrayListFileInfoMusic.get(position);
			break;
		}
		return FI;
	}
	
	/**
	 * sorting name, date, size, type
	 * 
	 * @param mode 
	 */
	public void sort(ModeSort mode) {
		// Example: after openPath the flag is false; sort(SORT_TIME) makes it true, sorts every
		// list by time, then reverses only the photo and folder lists.
		mSortReverse = !mSortReverse;

		switch (mode) {
		case SORT_NAME:
			mModeSort = ModeSort.SORT_NAME;
			Collections.sort(mArrayListFileInfoPhoto, FileInfo.COMPARATOR_FILE_NAME);
			Collections.sort(mArrayListFileInfoVideo, FileInfo.COMPARATOR_FILE_NAME);
			Collections.sort(mArrayListFileInfoMusic, FileInfo.COMPARATOR_FILE_NAME);
			Collections.sort(mArrayListFolderInfo, FolderInfo.COMPARATOR_FOLDER_NAME);
			if (mSortReverse) {
				Collections.reverse(mArrayListFileInfoPhoto);
				Collections.reverse(mArrayListFolderInfo);
			}
			break;
		case SORT_TIME:
			mModeSort = ModeSort.SORT_TIME;
			Collections.sort(mArrayListFileInfoPhoto, FileInfo.COMPARATOR_FILE_TIME);
			Collections.sort(mArrayListFileInfoVideo, FileInfo.COMPARATOR_FILE_TIME);
			Collections.sort(mArrayListFileInfoMusic, FileInfo.COMPARATOR_FILE_TIME);
			Collections.sort(mArrayListFolderInfo, FolderInfo.COMPARATOR_FOLDER_TIME);
			if (mSortReverse) {
				Collections.reverse(mArrayListFileInfoPhoto);
				Collections.reverse(mArrayListFolderInfo);
			}
			break;
		case SORT_SIZE:
			mModeSort = ModeSort.SORT_SIZE;
			Collections.sort(mArrayListFileInfoPhoto, FileInfo.COMPARATOR_FILE_SIZE);
			Collections.sort(mArrayListFileInfoVideo, FileInfo.COMPARATOR_FILE_SIZE);
			Collections.sort(mArrayListFileInfoMusic, FileInfo.COMPARATOR_FILE_SIZE);
			Collections.sort(mArrayListFolderInfo, FolderInfo.COMPARATOR_FOLDER_SIZE);
			if (mSortReverse) {
				Collections.reverse(mArrayListFileInfoPhoto);
				Collections.reverse(mArrayListFolderInfo);
			}
			break;
		// Type order applies only to photos; folders use name order, and the video and music lists
		// keep their previous order.
		case SORT_TYPE:
			mModeSort = ModeSort.SORT_TYPE;
			Collections.sort(mArrayListFileInfoPhoto, FileInfo.COMPARATOR_FILE_TYPE);
			Collections.sort(mArrayListFolderInfo, FolderInfo.COMPARATOR_FOLDER_NAME);
			if (mSortReverse) {
				Collections.reverse(mArrayListFileInfoPhoto);
				Collections.reverse(mArrayListFolderInfo);
			}
			break;
		}
	}

	/**
	 * Starts at most one task per call and advances mFisIndex, so no AsyncTask is executed twice;
	 * once the queue is used up, calls do nothing until clear.
	 */
	public void runFileInfoSetter() {
		if(mArrayFileInfoSetter.size() > 0 && mFisIndex < mArrayFileInfoSetter.size())
			mArrayFileInfoSetter.get(mFisIndex++).execute(new Handler[] {mHandler});
	}
	
	public int getModeSort() {
		int mode = -1;
		switch (mModeSort) {
		case SORT_NAME:
			mode = 0;
			break;
		case SORT_TIME:
			mode = 1;
			break;
		case SORT_SIZE:
			mode = 2;
			break;
		case SORT_TYPE:
			mode = 3;
			break;
		}
		return mode;
	}

	public String getUpFolder() {
		String result = null;
		
		// Returns null at the floor. Under the named mounts the last segment is cut; elsewhere,
		// paths over 18 characters lose their last segment (/mnt/usb/sda1/music gives
		// /mnt/usb/sda1), paths of 16 to 18 characters lose four more characters before the last
		// slash, and shorter ones go to /mnt.
		if (canGoUp()) {		
			if(mPresentPath.startsWith(EXTERNAL_SDCARD) || mPresentPath.startsWith(INTERNAL_SDCARD) || mPresentPath.startsWith(ESATA))
				result = mPresentPath.substring(0, mPresentPath.lastIndexOf("/"));
			else if (mPresentPath.length() > 18)
				result = mPresentPath.substring(0, mPresentPath.lastIndexOf("/"));
			else if (mPresentPath.length() > 15)
				result = mPresentPath.substring(0, mPresentPath.lastIndexOf("/")-4);
			else
				result = SDCARD;
		}

		return result;
	}

	public int getFolderIndex(FolderInfo FI) {
		return mArrayListFolderInfo.indexOf(FI);
	}

	public boolean isUnmountedPresent() {
		File f = new File(mPresentPath);
		return !f.canRead();
	}
}
