/*
 * Describes one media file or folder entry for a player: its path, name, suffix, size, time, tag
 * metadata and media type, plus in-memory UI flags. Most constructors end in initType, which picks
 * music, photo, video or unknown from the file-name suffix; that type then steers setInfo,
 * setThumbnail and isType. getThumbnail and getThumbnailDrawable first decode a cached JPEG from a
 * ".thumb" folder beside the file, and only when that gives null do they build one from a video
 * frame, a downsampled photo or embedded audio artwork and write it back. The class also travels
 * as a Parcelable, supplies comparators for sorting, and nests a helper that guesses a text
 * charset by trial decoding.
 */
package net.pelbetro.ntobeplayer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.Collator;
import java.util.Comparator;

public class FileInfo implements Parcelable {
    private static final String TAG = "FileInfo";

    /**
     * Within this class only getPhotoThumbnailFromFile uses this box, to pick a decode sample
     * size; video and artwork thumbnails are not scaled to it.
     */
    public static final int THUMBNAIL_WIDTH = 37;
    public static final int THUMBNAIL_HEIGHT = 67;

    private long mLastModifiedTime = 0;
    private long mFileSize = 0;

    private String mAbsolutePath;
    private String mFileName;
    /**
     * Set only by the name-based and folder constructors; they are neither parcelled nor copied,
     * so an entry rebuilt from a parcel or copy reads 0 for both.
     */
    private int Mode;
    private int Icon;

    /**
     * Set true by setInfo, setMusicInfo and setThumbnail and never reset, so isTaskStarted reports
     * whether any of them ran on this instance.
     */
    private boolean mIsTaskStarted = false;
    private String mExtension;
    private String mArtist;
    private String mTitle;
    private String mAlbum;
    private String mDuration;
    private int mType; // FileManager.MODE_MUSIC, MODE_VIDEO, MODE_PHOTO or MODE_UNKNOWN
    private Bitmap mBitmap;

    private static final BitmapFactory.Options sBitmapOptionsCache = new BitmapFactory.Options();
    /**
     * Shared by getPhotoThumbnailFromFile and readThumbnail. The object keeps its values between
     * decodes, so each method sets inSampleSize before decoding, and the photo path turns
     * inJustDecodeBounds back to false after its bounds pass.
     */
    BitmapFactory.Options options = new BitmapFactory.Options();
    String[] charsetsToBeTested = new String[]{"ISO-2022-KR", "EUC-KR", "UTF-8", "ISO-8859-1", "windows-1253", "ISO-8859-7"};

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which must read fields in the order
            // writeToParcel writes them.
            return new FileInfo(in);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

    /**
     * Reads path, album, artist, duration, name, extension, time, title and type in the
     * writeToParcel order; any change to one side must be mirrored. initType is not run because
     * mType arrives in the parcel, and size, Mode, Icon and the UI flags start at their defaults.
     */
    public FileInfo(Parcel source) {
        mAbsolutePath = source.readString();
        mAlbum = source.readString();
        mArtist = source.readString();
        mDuration = source.readString();
        mFileName = source.readString();
        mExtension = source.readString();
        mLastModifiedTime = source.readLong();
        mTitle = source.readString();
        mType = source.readInt();
    }

    public FileInfo(File file) {
        // Here the extension keeps its dot and original case, taken from the last dot of the full
        // path: "/sdcard/a/Song.MP3" gives ".MP3", whereas the string constructors give "mp3".
        mAbsolutePath = file.getAbsolutePath();

        if (mAbsolutePath.lastIndexOf(".") >= 0) {
            mExtension = mAbsolutePath.substring(mAbsolutePath.lastIndexOf("."), mAbsolutePath.length());
        } else {
            mExtension = "";
        }
        mFileSize = file.length();
        mFileName = file.getName();
        mLastModifiedTime = file.lastModified();
        initType();
    }

    public FileInfo(String path) {
        mAbsolutePath = path;
        // With no '/', lastIndexOf gives -1, and -1 + 1 = 0 keeps the whole path as the name.
        mFileName = path.substring(path.lastIndexOf("/") + 1);
        mLastModifiedTime = 0L;
        // The same +1 trick means a name without a dot becomes its own extension: "README" yields
        // "readme". Size and time stay 0 for entries built this way.
        mExtension = mFileName.substring(mFileName.lastIndexOf(".") + 1, mFileName.length());
        mExtension = mExtension.toLowerCase();
        initType();
    }

    public FileInfo(String path, String filename, long time) {
        mAbsolutePath = path;
        mFileName = filename;
        mLastModifiedTime = time;
        mExtension = mFileName.substring(mFileName.lastIndexOf(".") + 1, mFileName.length());
        mExtension = mExtension.toLowerCase();
        initType();
    }

    /**
     * mAbsolutePath stays null in this and the next constructor. readThumbnail and setThumbnail
     * check for that and return null.
     */
    public FileInfo(String Name, int Mode, int Icon) {
        this.mFileName = Name;
        this.Mode = Mode;
        this.Icon = Icon;
        isDirectory = false;
        isPlaying = false;
        isCheck = false;
        initType();
    }

    public FileInfo(String Name, int Mode, int Icon, boolean isDirectory) {
        this.mFileName = Name;
        this.Mode = Mode;
        this.Icon = Icon;
        this.isDirectory = isDirectory;
        this.isPlaying = false;
        this.isCheck = false;
        initType();
    }

    /**
     * Uses the given file size instead of reading it from disk.
     */
    public FileInfo(String path, String filename, long time, long filesize) {
        mAbsolutePath = path;
        mFileName = filename;
        mLastModifiedTime = time;
        mExtension = mFileName.substring(mFileName.lastIndexOf(".") + 1, mFileName.length());
        mExtension = mExtension.toLowerCase();
        mFileSize = filesize;
        initType();
    }

    public FileInfo(String path, String filename, long time, Context context) {
        mAbsolutePath = path;
        mFileName = filename;
        mLastModifiedTime = time;
        mExtension = mFileName.substring(mFileName.lastIndexOf(".") + 1, mFileName.length());
        mExtension = mExtension.toLowerCase();
        initType();
    }

    /**
     * Copies the same fields the parcel carries and takes mType as is without re-running initType;
     * size, Mode, Icon and the UI flags are not copied.
     */
    public FileInfo(FileInfo fileInfo) {
        this.mAbsolutePath = fileInfo.getAbsolutePath();
        this.mAlbum = fileInfo.getAlbum();
        this.mArtist = fileInfo.getArtist();
        this.mDuration = fileInfo.getDuration();
        this.mFileName = fileInfo.getFileName();
        this.mExtension = fileInfo.getFileExtension();
        this.mLastModifiedTime = fileInfo.getLastModifiedTime();
        this.mTitle = fileInfo.getTitle();
        this.mType = fileInfo.getType();
    }

    /**
     * Folder entries get Mode and Icon 1 and isDirectory true, and initType still classifies them
     * by the folder name like any file.
     */
    public FileInfo(FolderInfo folderInfo) {
        this.mAbsolutePath = folderInfo.getAbsolutePath();
        this.mFileName = folderInfo.mName;
        Mode = 1;
        Icon = 1;
        isDirectory = true;
        isPlaying = false;
        isCheck = false;
        initType();
    }

    /**
     * Tests suffixes on the lowercased file name rather than mExtension, so it behaves the same
     * for every constructor, including those that leave mExtension null: "Clip.MKV" ends with
     * "mkv" and becomes MODE_VIDEO. Music is checked first, then photo, then video, and anything
     * else is MODE_UNKNOWN. mFileName must be non-null.
     */
    private void initType() {
        String ext = mFileName.toLowerCase();
        if (ext.endsWith(TYPE_MP3) || ext.endsWith(TYPE_WAV) || ext.endsWith(TYPE_OGG) || ext.endsWith(TYPE_FLAC) || ext.endsWith(TYPE_M4A) || ext.endsWith(TYPE_AAC)) {
            mType = FileManager.MODE_MUSIC;
        } else if (ext.endsWith(TYPE_PNG) || ext.endsWith(TYPE_JPG) || ext.endsWith(TYPE_JPEG) || ext.endsWith(TYPE_GIF) || ext.endsWith(TYPE_BMP)) {
            mType = FileManager.MODE_PHOTO;
        } else if (ext.endsWith(TYPE_MP4) || ext.endsWith(TYPE_AVI) || ext.endsWith(TYPE_MKV) || ext.endsWith(TYPE_TS) || ext.endsWith(TYPE_3GP) || ext.endsWith(TYPE_MOV) || ext.endsWith(TYPE_VOB) || ext.endsWith(TYPE_MPG) || ext.endsWith(TYPE_MPEG) || ext.endsWith(TYPE_WMV) || ext.endsWith(TYPE_FLV) || ext.endsWith(TYPE_RMVB)) {
            mType = FileManager.MODE_VIDEO;
        } else {
            mType = FileManager.MODE_UNKNOWN;
        }
    }

    /**
     * Runs the type's thumbnail generator only when no cached JPEG exists yet; unlike setThumbnail
     * it neither writes the bitmap to the cache nor returns it. mAbsolutePath must be non-null and
     * contain '/', or the substring call throws.
     */
    public void setInfo() {
        mIsTaskStarted = true;
        String path = mAbsolutePath.substring(0, mAbsolutePath.lastIndexOf("/")) + "/.thumb";
        File file = new File(path + "/" + mFileName + ".jpg");

        if (!file.exists()) {
            if (isType(FileManager.MODE_VIDEO)) {
                mType = FileManager.MODE_VIDEO;
                getVideoThumbnailByUtil();
            } else if (isType(FileManager.MODE_PHOTO)) {
                mType = FileManager.MODE_PHOTO;
                getPhotoThumbnailFromFile();
            } else if (isType(FileManager.MODE_MUSIC)) {
                mType = FileManager.MODE_MUSIC;
                getAudioInfoMetaBitmap();
            }
        }
    }

    /**
     * Forces the music type whatever the file name, then fills album, title and artist; duration
     * is left unset. getAudioInfoMeta does not catch setDataSource failures, so a bad path throws
     * out of this method.
     */
    public void setMusicInfo() {
        mBitmap = null;
        mIsTaskStarted = true;
        mType = FileManager.MODE_MUSIC;
        getAudioInfoMeta();
    }

    /**
     * Creates the thumbnail and caches it as JPEG in the ".thumb" folder beside the file.
     */
    public Bitmap setThumbnail() {
        Log.d("FileInfo", "setThumbnail()");
        mIsTaskStarted = true;
        if (mAbsolutePath == null) {
            return null;
        }
        // For "/sdcard/Movies/a.mp4" the cache file is "/sdcard/Movies/.thumb/a.mp4.jpg"; the full
        // name, extension included, is kept so that "a.mp4" and "a.avi" get separate cache files.
        // readThumbnail and setInfo build the same path.
        String path = mAbsolutePath.substring(0, mAbsolutePath.lastIndexOf("/")) + "/.thumb";
        File file = new File(path + "/" + mFileName + ".jpg");

        Bitmap bitmap = null;
        if (isType(FileManager.MODE_VIDEO)) {
            Log.d("FileInfo", "File is VIDEO");
            bitmap = getVideoThumbnailByUtil();
        } else if (isType(FileManager.MODE_PHOTO)) {
            Log.d("FileInfo", "File is PHOTO");
            bitmap = getPhotoThumbnailFromFile();
        } else if (isType(FileManager.MODE_MUSIC)) {
            Log.d("FileInfo", "File is MUSIC");
            bitmap = getAudioInfoMetaBitmap();
        }

        FileOutputStream fos = null;
        try {
            File dir = new File(path);
            // mkdir creates only the last folder and simply returns false when ".thumb" already
            // exists, which is the usual case after the first thumbnail.
            dir.mkdir();
            // createNewFile returns false for an existing file, which is then deleted and
            // recreated so the stream writes into an empty file. This runs even when bitmap is
            // null, leaving an empty cache file that readThumbnail decodes to null, so the next
            // getThumbnail call tries generation again.
            if (!file.createNewFile()) {
                file.delete();
                file.createNewFile();
            }
            if (bitmap == null) {
                Log.d(TAG, "bitmap is null !!");
            } else {
                fos = new FileOutputStream(file);
                // The JPEG is written before any rotation, so the cache holds unrotated pixels
                // plus the orientation tag copied below, and readThumbnail rotates again on every
                // read.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                // Only JPEG sources are checked for an EXIF orientation; the bitmap returned to
                // the caller is rotated now, while the cached copy is rotated by its tag later.
                if (mFileName.toLowerCase().endsWith("jpg") || mFileName.toLowerCase().endsWith("jpeg")) {
                    ExifInterface exif = new ExifInterface(mAbsolutePath);
                    if (exif != null) {
                        bitmap = rotate(bitmap, getDegreesForRotation(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)));
                        ExifInterface newexif = new ExifInterface(path + "/" + mFileName + ".jpg");
                        if (newexif != null) {
                            newexif.setAttribute(ExifInterface.TAG_ORIENTATION, exif.getAttribute(ExifInterface.TAG_ORIENTATION));
                            newexif.saveAttributes();
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "setThumbnail()", e);
        } catch (IOException e) {
            Log.e(TAG, "setThumbnail()", e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Maps an EXIF orientation to clockwise degrees for rotate; mirrored, transposed and undefined
     * orientations all fall through to 0, which rotate treats as no change.
     */
    private int getDegreesForRotation(int value) {
        int degree = 0;
        switch (value) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
        }
        return degree;
    }

    /**
     * Two decodes: the first reads only the bounds, the second decodes with a sample size from the
     * rounded ratios to the 37x67 box, taking the smaller ratio so one side stays near the box. A
     * 1920x1080 photo gives round(51.9)=52 and round(16.1)=16, so size 16 and about 120x67 pixels.
     * An image smaller than the box gives a ratio of 0, which the decoder treats as 1. Empty files
     * and any exception give null.
     */
    private Bitmap getPhotoThumbnailFromFile() {
        Bitmap result = null;
        try {
            this.options.inJustDecodeBounds = true;
            this.options.inSampleSize = 1;

            File file = new File(mAbsolutePath);
            if (file.length() == 0) {
                return null;
            }
            BitmapFactory.decodeFile(mAbsolutePath, this.options);
            int widthTinyRatio = Math.round(this.options.outWidth / (float) THUMBNAIL_WIDTH);
            int heightTinyRatio = Math.round(this.options.outHeight / (float) THUMBNAIL_HEIGHT);
            this.options.inSampleSize = heightTinyRatio >= widthTinyRatio ? widthTinyRatio : heightTinyRatio;
            this.options.inJustDecodeBounds = false;
            result = BitmapFactory.decodeFile(mAbsolutePath, this.options);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Missing tags come back as null from extractMetadata, so album, title or artist may stay
     * null, and COMPARATOR_FILE_ALBUM then treats that entry as equal to any other.
     */
    private void getAudioInfoMeta() {
        MediaMetadataRetriever mr = new MediaMetadataRetriever();
        mr.setDataSource(mAbsolutePath);
        mAlbum = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        mTitle = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        mArtist = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        try { mr.release(); } catch (IOException e) { }
    }

    /**
     * getEmbeddedPicture gives null when there is no artwork, and then null is returned, as it is
     * for a file the retriever cannot read. The retriever is released before decoding since only
     * the byte array is needed.
     */
    private Bitmap getAudioInfoMetaBitmap() {

        Bitmap bitmap = null;
        MediaMetadataRetriever mr = new MediaMetadataRetriever();
        byte picture[] = null;
        try {
            mr.setDataSource(mAbsolutePath);
            picture = mr.getEmbeddedPicture();
        } catch (RuntimeException e) {
            // A corrupt or unreadable file has no artwork.
            e.printStackTrace();
        }
        try { mr.release(); } catch (IOException e) { } // release() declares IOException from API 29 on

        if (picture != null) {
            bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        }
        return bitmap;
    }

    /**
     * MICRO_KIND asks for the smallest platform thumbnail size. The call returns null when no
     * frame can be extracted, and setThumbnail then logs instead of writing a JPEG.
     */
    private Bitmap getVideoThumbnailByUtil() {
        return ThumbnailUtils.createVideoThumbnail(mAbsolutePath, MediaStore.Images.Thumbnails.MICRO_KIND);
    }

    /**
     * Stays 0 unless the File or explicit-size constructor set it, and it is neither parcelled nor
     * copied, so COMPARATOR_FILE_SIZE ranks all such entries as equal.
     */
    public long getFileSize() {
        nLog.e("getFileSize " + mFileSize);
        return mFileSize;
    }

    public Drawable getThumbnailDrawable() {
        // Cache first: readThumbnail is only a file decode, while setThumbnail may open the media
        // file and rewrites the cache.
        Bitmap bitmap = readThumbnail();
        if (bitmap == null) {
            bitmap = setThumbnail();
        }
        return bitmap == null ? null : new BitmapDrawable(bitmap);
    }

    public Bitmap getThumbnail() {
        Bitmap bitmap = readThumbnail();
        if (bitmap == null) {
            bitmap = setThumbnail();
        }
        return bitmap;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getFileName() {
        return mFileName;
    }

    /**
     * Stays 0 for the single-path, name-based and folder constructors, so COMPARATOR_FILE_TIME
     * puts those entries before any timestamped one.
     */
    public long getLastModifiedTime() {
        nLog.e("getLastModefiedTime " + mLastModifiedTime);
        return mLastModifiedTime;
    }

    public String getFileExtension() {
        return mExtension;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getDuration() {
        return mDuration;
    }

    /**
     * An exact match on mType, which initType set or the parcel or copy constructor carried over.
     */
    public boolean isType(int mode) {
        return mode == mType;
    }

    public String getAbsolutePath() {
        return mAbsolutePath;
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends on the absolute path alone; name, type and metadata play no part.
        return mAbsolutePath.equals(((FileInfo) o).getAbsolutePath());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here is the contract for the Parcel constructor, and the two must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAbsolutePath);
        dest.writeString(mAlbum);
        dest.writeString(mArtist);
        dest.writeString(mDuration);
        dest.writeString(mFileName);
        dest.writeString(mExtension);
        dest.writeLong(mLastModifiedTime);
        dest.writeString(mTitle);
        dest.writeInt(mType);
    }

    public boolean isTaskStarted() {
        return mIsTaskStarted;
    }

    /**
     * Suffixes are stored without a dot, so initType can match them against the end of the whole
     * file name.
     */
    public final static String TYPE_MP3 = "mp3";
    public final static String TYPE_WAV = "wav";
    public final static String TYPE_OGG = "ogg";
    public final static String TYPE_FLAC = "flac";
    public final static String TYPE_M4A = "m4a";
    public final static String TYPE_AAC = "aac";
    public final static String TYPE_PNG = "png";
    public final static String TYPE_JPG = "jpg";
    public final static String TYPE_JPEG = "jpeg";
    public final static String TYPE_GIF = "gif";
    public final static String TYPE_BMP = "bmp";
    public final static String TYPE_MP4 = "mp4";
    public final static String TYPE_AVI = "avi";
    public final static String TYPE_MKV = "mkv";
    public final static String TYPE_TS = "ts";
    public final static String TYPE_3GP = "3gp";
    public final static String TYPE_MOV = "mov";
    public final static String TYPE_VOB = "vob";
    public final static String TYPE_MPG = "mpg";
    public final static String TYPE_MPEG = "mpeg";
    public final static String TYPE_WMV = "wmv";
    public final static String TYPE_FLV = "flv";
    public final static String TYPE_RMVB = "rmvb";
    /**
     * UI state held only in memory: these flags are not parcelled or copied, and the field
     * initialisers give false to entries from constructors that don't set them.
     */
    private boolean isDirectory = false;
    private boolean isPlaying = false;
    private boolean isCheck = false;
    private boolean isPlaylist = false;

    public void setCheck() {
        // Toggles the flag, whereas setCheck(boolean) sets it outright.
        isCheck = !isCheck;
    }

    public void setPlaylist(boolean isPlaylist) {
        this.isPlaylist = isPlaylist;
    }

    public void setCheck(boolean bool) {
        isCheck = bool;
    }

    public int getMode() {
        return this.Mode;
    }

    public int getIcon() {
        return this.Icon;
    }

    public boolean isDirectory() {
        return this.isDirectory;
    }

    public boolean isPlaying() {
        return this.isPlaying;
    }

    public boolean isCheck() {
        return this.isCheck;
    }

    public boolean isPlaylist() {
        return this.isPlaylist;
    }

    public int getType() {
        return mType;
    }

    public boolean isTypeAll() {
        // True when the entry is music, photo or video, i.e. a type that has a thumbnail generator
        // in setThumbnail.
        return isType(FileManager.MODE_MUSIC) || isType(FileManager.MODE_PHOTO) || isType(FileManager.MODE_VIDEO);
    }

    /**
     * Returns null without touching disk when the path or name is missing. decodeFile gives null
     * for a missing or empty cache file and rotate passes null through, so callers fall back to
     * setThumbnail. The cached orientation tag that setThumbnail copied decides the rotation, and
     * any exception is logged and yields whatever was decoded so far.
     */
    public Bitmap readThumbnail() {
        Bitmap bm = null;
        if (mAbsolutePath == null || mFileName == null) {
            return bm;
        }
        String cachePath = mAbsolutePath.substring(0, mAbsolutePath.lastIndexOf("/")) + "/.thumb/" + mFileName + ".jpg";
        // Cached thumbnails are already small, so they are decoded at full size even if the photo
        // path left another sample size in the shared options.
        options.inSampleSize = 1;
        try {
            bm = BitmapFactory.decodeFile(cachePath, options);
            ExifInterface exif = new ExifInterface(cachePath);
            if (exif != null) {
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                bm = rotate(bm, getDegreesForRotation(orientation));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bm;
    }

    /**
     * Rotates about the centre with filtering. When a new bitmap is made the input is recycled, so
     * callers must use only the returned bitmap. A degree of 0, a null input or an
     * OutOfMemoryError returns the input unrotated.
     */
    public static Bitmap rotate(Bitmap bitmap, int degree) {
        if (degree != 0 && bitmap != null) {
            Matrix m = new Matrix();
            m.setRotate(degree, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            try {
                Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                if (bitmap != bmp) {
                    bitmap.recycle();
                    bitmap = bmp;
                }
            } catch (OutOfMemoryError ex) {

            }
        }
        return bitmap;
    }

    /**
     * Default-locale collation, so names and albums sort by language rules rather than by raw char
     * codes.
     */
    public static final Collator mCollator = Collator.getInstance();

    /**
     * @ Compares the file size of two files
     */
    public static final Comparator<FileInfo> COMPARATOR_FILE_SIZE = new Comparator<FileInfo>() {
        public int compare(FileInfo object1, FileInfo object2) {
            long n1 = object1.getFileSize();
            long n2 = object2.getFileSize();
            // Explicit comparisons instead of subtracting longs, since casting a large difference
            // to int could overflow and flip the sign; order is ascending.
            return (n1 == n2) ? 0 : n1 > n2 ? 1 : -1;
        }
    };

    /**
     * @ Compares the file name of two files
     */
    public static final Comparator<FileInfo> COMPARATOR_FILE_NAME = new Comparator<FileInfo>() {
        @Override
        public int compare(FileInfo object1, FileInfo object2) {
            // A null name on either side counts as equal to anything, so such entries keep their
            // place relative to the others.
            if (object1.getFileName() == null || object2.getFileName() == null) {
                return 0;
            }
            return mCollator.compare(object1.getFileName(), object2.getFileName());
        }
    };

    /**
     * @ Compares the last modified time of two files
     */
    public static final Comparator<FileInfo> COMPARATOR_FILE_TIME = new Comparator<FileInfo>() {
        public int compare(FileInfo object1, FileInfo object2) {
            long n1 = object1.getLastModifiedTime();
            long n2 = object2.getLastModifiedTime();
            return (n1 == n2) ? 0 : n1 > n2 ? 1 : -1;
        }
    };

    public static final Comparator<FileInfo> COMPARATOR_FILE_ALBUM = new Comparator<FileInfo>() {
        @Override
        public int compare(FileInfo object1, FileInfo object2) {
            // Albums are filled only by setMusicInfo, a parcel or a copy; otherwise they are null
            // and compare as equal here.
            if (object1.getAlbum() == null || object2.getAlbum() == null) {
                return 0;
            }
            return mCollator.compare(object1.getAlbum(), object2.getAlbum());
        }
    };
    public static final Comparator<FileInfo> COMPARATOR_FILE_TYPE = new Comparator<FileInfo>() {
        @Override
        public int compare(FileInfo object1, FileInfo object2) {
            int n1 = object1.getType();
            int n2 = object2.getType();
            // Sorts by the numeric value of the FileManager mode constants, ascending.
            return (n1 == n2) ? 0 : n1 > n2 ? 1 : -1;
        }
    };

    class CharsetDetector {

        /**
         * Returns null for a null string or when no listed charset accepts the bytes.
         * Charset.forName sits outside the try, so an unknown or unsupported name throws out of
         * this method.
         */
        public Charset detectCharset(String s, String[] charsets) {

            Charset stringCharset = null;

            if (s != null) {
                // Walks the given charsets in order. s.getBytes() uses the platform default
                // charset, and the first decoder that accepts those bytes wins.
                for (String charsetName : charsets) {
                    Charset charset = Charset.forName(charsetName);
                    stringCharset = detectCharset(s, charset);
                    if (stringCharset != null) {
                        break;
                    }
                }
                return stringCharset;
            } else {
                return null;
            }
        }

        public Charset detectCharset(File f, String[] charsets) {

            // Same first-match walk as the string overload; a missing file gives null at once.
            if (f.exists()) {
                Charset charset = null;
                for (String charsetName : charsets) {
                    charset = detectCharset(f, Charset.forName(charsetName));
                    if (charset != null) {
                        break;
                    }
                }
                return charset;
            } else {
                return null;
            }
        }

        private Charset detectCharset(String s, Charset charset) {

            try {

                CharsetDecoder decoder = charset.newDecoder();
                decoder.reset();

                // A decoder from newDecoder reports malformed input by throwing, which identify
                // turns into false, so this overload returns the charset only when the
                // default-charset bytes decode cleanly.
                byte buffer[] = s.getBytes();
                boolean identified = identify(buffer, decoder);

                if (identified) {
                    return charset;
                } else {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        }

        private Charset detectCharset(File f, Charset charset) {

            try {

                BufferedInputStream input = new BufferedInputStream(new FileInputStream(f));

                CharsetDecoder decoder = charset.newDecoder();
                decoder.reset();

                // The file is read in 512-byte chunks and the charset is accepted as soon as one
                // chunk decodes. An empty file returns -1 on the first read, so identified stays
                // false and null is returned.
                byte[] buffer = new byte[512];
                boolean identified = false;
                while ((input.read(buffer) != -1) && (!identified)) {
                    identified = identify(buffer, decoder);
                }

                input.close();

                if (identified) {
                    return charset;
                } else {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Decoding is used only as a test: success means the bytes are valid in the charset, and
         * any coding exception means they are not.
         */
        private boolean identify(byte[] bytes, CharsetDecoder decoder) {
            try {
                decoder.decode(ByteBuffer.wrap(bytes));
            } catch (Exception e) {
                return false;
            }
            return true;
        }
    }
}
