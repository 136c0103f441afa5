/*
 * Loads a FileInfo's music details on a background thread, then posts empty message 0 to a handler
 * after 50 ms; both are weakly held, so a collected one just skips its step.
 */
package net.pelbetro.ntobeplayer.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.lang.ref.WeakReference;

public class FileInfoSetter extends AsyncTask<Handler, Void, Void> {

	 WeakReference<FileInfo> mFileInfo;
	 WeakReference<Handler> mHandler;

	public FileInfoSetter(FileInfo fileinfo, Handler mMusicPlayerHandler) {
		mFileInfo = new WeakReference<FileInfo>(fileinfo);
        mHandler = new WeakReference<>(mMusicPlayerHandler);
    }

	/**
	 * Ignores the Handler arguments given to execute; the message goes to the handler passed to
	 * the constructor.
	 */
	@Override
	protected Void doInBackground(Handler... params) {

		FileInfo f = mFileInfo.get();
		if (f != null) {
			f.setMusicInfo();
		}

		return null;
	}

	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		Log.d("", "//\\FileInfoSetter onPostExecute");
		Handler h = mHandler.get();
		if(h != null) {
			h.sendEmptyMessageDelayed(0, 50);
		}

	}
}
