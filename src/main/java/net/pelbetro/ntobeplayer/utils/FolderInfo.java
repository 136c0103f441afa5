/*
 * Describes one folder for the browser list: its name and path, plus its time and size when built
 * from a File, which the three comparators order by. The String constructors instead create four
 * FileInfo slots that getDirectoryThumbnails fills and getFolderThumbnail reads. isContainFile
 * searches the folder tree on disk for a given type.
 */
package net.pelbetro.ntobeplayer.utils;

import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;
import java.text.Collator;
import java.util.Comparator;

public class FolderInfo {
	
	private final static String TAG = "FolderInfo";
	private final static boolean LOGD = false;

    public final static Collator mCollator = Collator.getInstance();

    /**
     * Orders names with the default-locale Collator; if either name is null the pair counts as
     * equal.
     */
    public final static Comparator<FolderInfo> COMPARATOR_FOLDER_NAME = new Comparator<FolderInfo>() {
        public int compare(FolderInfo object1, FolderInfo object2) {
            if (object1.getName() != null && object2.getName() != null)
                return mCollator.compare(object1.getName(), object2.getName());
            else
                return 0;
        }
    };

    /**
     * Ascending by modification time; the size comparator below works the same way.
     */
    public final static Comparator<FolderInfo> COMPARATOR_FOLDER_TIME = new Comparator<FolderInfo>() {
        public int compare(FolderInfo object1, FolderInfo object2) {
            long n1 = object1.getLastModifiedTime();
            long n2 = object2.getLastModifiedTime();

            return (n1 == n2) ? 0 : (n1 > n2 ? 1 : -1);
        }
    };

    public final static Comparator<FolderInfo> COMPARATOR_FOLDER_SIZE = new Comparator<FolderInfo>() {
        public int compare(FolderInfo object1, FolderInfo object2) {
            long n1 = object1.getFileSize();
            long n2 = object2.getFileSize();

            return (n1 == n2) ? 0 : (n1 > n2 ? 1 : -1);
        }
    };
	
	
	private long mLastModifiedTime = 0;
	private long mFileSize = 0;

	String mName;
	String mAbsolutePath;

	int mFileInfoIndex = 0;
	FileInfo[] mFileInfo;

	/**
	 * Set by getDirectoryThumbnails and never cleared here.
	 */
	boolean mIsTaskStarted = false;

	/**
	 * Leaves mFileInfo null, so the thumbnail methods are only for folders built from a path
	 * string.
	 */
	public FolderInfo(File file) {
		mName = file.getName();
		mAbsolutePath = file.getAbsolutePath();

		mLastModifiedTime = file.lastModified();
		mFileSize = file.length();
	}

	/**
	 * The name is the text after the last slash, so /mnt/usb/photos gives photos; time and size
	 * stay 0.
	 */
	public FolderInfo(String path) {
		mAbsolutePath = path;
		mName = path.substring(path.lastIndexOf("/") + 1);

		mFileInfo = new FileInfo[4];
	}
	public FolderInfo(String path, Handler handler) {
		mAbsolutePath = path;
		mName = path.substring(path.lastIndexOf("/") + 1);

		mFileInfo = new FileInfo[4];
	}

	public long getFileSize() {
		return mFileSize;
	}

	public long getLastModifiedTime() {
		return mLastModifiedTime;
	}

	public String getName() {
		return mName;
	}

	public String getAbsolutePath() {
		return mAbsolutePath;
	}

	public boolean isTaskStarted() {
		return mIsTaskStarted;
	}
	
	/**
	 * Marks the task started before listing, so isTaskStarted is true even when this returns false
	 * for an unreadable folder. Keeps the first three photo, video or MODE_ALL files in listing
	 * order. Each call fills the slots again from the first.
	 */
	public boolean getDirectoryThumbnails(Handler handler) {
		boolean result = true;
		mIsTaskStarted = true;

		FileInfo fi;

		File f = new File(mAbsolutePath);
		File[] list = f.listFiles();
		if (list == null)
			return false;
		
		mFileInfoIndex = 0;
		for (int i = 0; i < list.length; i++) {
			if (!list[i].isDirectory()) {
				fi = new FileInfo(list[i].getAbsolutePath(), list[i].getName(), list[i].lastModified()); // not setThumbnail()

				if (fi.isType(FileManager.MODE_ALL) || fi.isType(FileManager.MODE_PHOTO) || fi.isType(FileManager.MODE_VIDEO)) {
					mFileInfo[mFileInfoIndex++] = fi;

					// stop after three thumbnails
					if(mFileInfoIndex == 3){
						return result;
					}
				}
			}
		}
		return result;
	}

	/**
	 * The index must be within the four slots; an empty slot gives null instead of a thumbnail.
	 */
	public Bitmap getFolderThumbnail(int index) {
		if (mFileInfo[index] == null)
			return null;
		else
			return mFileInfo[index].getThumbnail();
	}

	/**
	 * Searches depth first and returns on the first match; hidden subfolders are skipped but
	 * hidden files are still checked, and MODE_ALL uses isTypeAll instead of isType.
	 */
	public boolean isContainFile(int type) {
		File f = new File(mAbsolutePath);
		File[] list = f.listFiles();
		if (list == null)
			return false;

		for (int i = 0; i < list.length; i++) {
			if (list[i].isDirectory() && !list[i].isHidden()) {

				FolderInfo fi = new FolderInfo(list[i].getAbsolutePath());
				if (fi.isContainFile(type))
					return true;
			} else {
				FileInfo fi = new FileInfo(list[i].getAbsolutePath());
				if ((type != FileManager.MODE_ALL) && fi.isType(type)) {
					return true;
				} else if ((type == FileManager.MODE_ALL) && fi.isTypeAll()) {
					return true;
				}
			}
		}

		return false;
	}

	public boolean isHidden() {
		return mName.startsWith(".");
	}

	/**
	 * Two folders are equal when their absolute paths match, which FileManager.getFolderIndex
	 * relies on.
	 */
	public boolean equals(Object obj) {
		return mAbsolutePath.equals(((FolderInfo) obj).getAbsolutePath());
	}

	/**
	 * Case-insensitive match, so pvr and PVR both count.
	 */
	public boolean isPVR(){
			if ("PVR".equalsIgnoreCase(mName))
				return true;
			else 
				return false;
	}

}
