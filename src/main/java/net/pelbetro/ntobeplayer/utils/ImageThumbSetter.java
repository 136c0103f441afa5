package net.pelbetro.ntobeplayer.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Loads photo thumbnails for the explorer grid off the UI thread. FileInfo.getThumbnail reads the
 * .thumb cache or writes it. Each ImageView is tagged with the path it was last bound to, so a
 * cell rebound meanwhile keeps its own thumbnail.
 */
public class ImageThumbSetter {
	private Resources mResources;
	private ArrayList<ThumbTask> mPending = new ArrayList<ThumbTask>();

	public ImageThumbSetter(Resources res) {
		mResources = res;
	}

	public void setImageViewInfo(FileInfo fileinfo, ImageView iv) {
		iv.setTag(fileinfo.getAbsolutePath());
		ThumbTask task = new ThumbTask(iv);
		mPending.add(task);
		task.execute(fileinfo);
	}

	/**
	 * Cancels every load not yet delivered.
	 */
	public void reset() {
		for (ThumbTask task : mPending)
			task.cancel(false);
		mPending.clear();
	}

	class ThumbTask extends AsyncTask<FileInfo, Void, Bitmap> {
		private ImageView mImageView;
		private String mPath;

		ThumbTask(ImageView iv) {
			mImageView = iv;
		}

		@Override
		protected Bitmap doInBackground(FileInfo... params) {
			mPath = params[0].getAbsolutePath();
			return params[0].getThumbnail();
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			mPending.remove(this);
			if (result != null && mPath.equals(mImageView.getTag()))
				mImageView.setImageDrawable(new BitmapDrawable(mResources, result));
		}
	}
}
