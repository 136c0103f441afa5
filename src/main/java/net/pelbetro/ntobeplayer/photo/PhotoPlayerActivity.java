/*
 * Shows a list of photo files full screen, one at a time, with background music, and moves through
 * the list by key, touch and on-screen buttons. onCreate builds the shared list from setPlayLists
 * or a "filelist" extra and finds the start index from the "path" extra. updatePhoto then loads
 * that entry: a thumbnail first, then a full image decoded off the UI thread, sampled down to the
 * screen width and turned by its EXIF tag. The listeners change shared state (curPhotIdx,
 * rotateAngle, isSlideShow, slideSpeed), and two handlers act on it: mPhotoHandler shows and hides
 * the menu and runs the slideshow by re-posting itself, while mHandler hides the title and reacts
 * to music events. Leaving the screen finishes the activity unless the music playlist screen was
 * opened from it.
 */
package net.pelbetro.ntobeplayer.photo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import net.pelbetro.ntobeplayer.R;
import net.pelbetro.ntobeplayer.music.MusicMediaPlayer;
import net.pelbetro.ntobeplayer.music.MusicMediaPlayerCallback;
import net.pelbetro.ntobeplayer.music.MusicPlayListActivity;
import net.pelbetro.ntobeplayer.utils.CursorUtils;
import net.pelbetro.ntobeplayer.utils.FileInfo;
import net.pelbetro.ntobeplayer.utils.FileManager;

public class PhotoPlayerActivity extends Activity implements
		MusicMediaPlayerCallback {
	private static final String TAG = "PhotoPlayerActivity";
	private static final boolean LOGD = false;
	
	/**
	 * Sent to mHandler by MusicReceiver when the music player's stop-play broadcast arrives.
	 */
	protected static final int WHAT_MUSICMEDIAPLAYER_STOP_PLAY = 1;

	protected BitmapFactory.Options options;
	
	/**
	 * Messages for mPhotoHandler. That is a different handler from mHandler, so these values may
	 * overlap mHandler's.
	 */
	private static final int VISIBLE_MENU = 0;
	private static final int INVISIBLE_MENU = 1;
	private static final int GO_SLIDESHOW = 2;
	
	/**
	 * Shares mHandler with WHAT_MUSICMEDIAPLAYER_STOP_PLAY (1) and WHAT_ON_COMPLETE_PLAY (2, which
	 * MusicMediaPlayer sends when the list ends), so these values must not be 1 or 2.
	 */
	private static final int WHAT_HIDE_TEXT_TITLE = 3;
	private static final int WHAT_SHOW_TEXT_TITLE = 4;
	
	public static final int WHAT_ON_COMPLETE_PLAY = 2;
	/**
	 * onCreate replaces this with the display width. The full-size decode divides the image width
	 * by it to choose a sample size.
	 */
	protected static float SCREEN_WIDTH = 960;

	/**
	 * Static, so a list set through setPlayLists before launch is the one onCreate finds, unless a
	 * "filelist" extra replaces it.
	 */
	private static ArrayList<FileInfo> mPhotoList = new ArrayList<FileInfo>();

	/**
	 * Set from the "show_name" extra. When false, the title and count are never shown.
	 */
	private boolean mIsShowNameOption = false;
	private ImageView mImageView_1;
	private ImageView mImageView_2;
		
	private LinearLayout mMenuBgmLinearLayout;
	private LinearLayout mMenuLinearLayout;

	private ImageButton mImageButtonPrev;
	private ImageButton mImageButtonNext;
	private ImageButton mImageButtonRotateLeft;
	private ImageButton mImageButtonRotateRight;
	private ImageButton mImageButtonSlideShow;
	private ImageButton mImageButtonBgm;
	
	private Button mImageButtonBgmPlayList;
	private ImageButton mImageButtonBgmPrev;
	private ImageButton mImageButtonBgmNext;
	private ImageButton mImageButtonBgmAuto;
	private ImageButton mImageButtonBgmPlayPause;

	private TextView mTextViewTitle;
	private TextView mTextViewCount;

	Animation animIn, animOut;

	/**
	 * Degrees for the rotate buttons, kept between -270 and 270 by the % 360 steps. It is applied
	 * to mBitmap as one whole angle, not stacked, and most actions reset it to 0.
	 */
	private int rotateAngle = 0;

	private boolean isSlideShow = false;
	/**
	 * Milliseconds between slideshow steps. The key and fling handlers keep it from 2000 to 9000
	 * in steps of 1000.
	 */
	private int slideSpeed = 3000;

	private int curPhotIdx = 0;
	/**
	 * Guards the single retry in updatePhoto, so the recursive call cannot retry again.
	 */
	private boolean mUpdateRetry = false;
	private int nextPhotIdx = -1;
	public ArrayList<String> mPlayLists = new ArrayList<String>();

	private GestureDetector mGestureDetector;
	private Toast mToast;
	/**
	 * Repeat mode passed to the music player: 0, 1 or 2, which setRepeat maps to the none, one and
	 * all icons. The toggle cycles 2, 0, 1, 2.
	 */
	private int mPlayRepeat = 2;
	
	/**
	 * The list is static and shared by every instance. It holds a clone of the caller's list, so
	 * later changes to photoList do not reach it.
	 */
	public static void setPlayLists(ArrayList<FileInfo> photoList){
		mPhotoList.clear();
		mPhotoList = (ArrayList<FileInfo>) photoList.clone();
	}
	
	/**
	 * Counts entries until one whose absolute path equals the "path" extra, so curPhotIdx must be
	 * 0 on entry, as onCreate sets it. If nothing matches, or the extra is missing, the count
	 * reaches the list size and is reset to 0. Example: a path that is the third entry gives index
	 * 2.
	 */
	public void setCurIdx(){
		Intent intent = getIntent();

		String path = intent.getStringExtra("path");			
		Iterator<FileInfo> it = mPhotoList.iterator();
		while (it.hasNext()) {
			FileInfo photo = it.next();
			if(photo.getAbsolutePath().equals(path)){
				break;
			}
			curPhotIdx++;
		}
		
		if(curPhotIdx == mPhotoList.size()){
			curPhotIdx = 0;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mGestureDetector = new GestureDetector(new SimpleGestureListener());
		
		mCursorUtils = new CursorUtils(getApplicationContext());
		mCursorUtils.setCursorEnable(false);
		// These reset the per-instance state before setCurIdx runs, because setCurIdx adds to
		// curPhotIdx rather than setting it.
		curPhotIdx = 0 ;
		nextPhotIdx = -1;
		rotateAngle = 0;
		
		isSlideShow = false;

		Display display = getWindowManager().getDefaultDisplay();
		SCREEN_WIDTH = display.getWidth();
		
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		Intent intent = getIntent();
		
		mIsShowNameOption = intent.getBooleanExtra("show_name", false);
			
		ArrayList<String> fileList = intent.getStringArrayListExtra("filelist");	
			
		// A non-empty "filelist" extra replaces the shared static list. Only photo
		// entries are kept. Without the extra, the list from setPlayLists stays in use.
		if(fileList!=null && fileList.size()>0){
			mPhotoList.clear();
		
			for(String f : fileList){
				File file = new File(f);
				FileInfo fi = new FileInfo(file.getAbsolutePath(),
						file.getName(), file.lastModified(), getApplicationContext());			
				if (fi.isType(FileManager.MODE_PHOTO))
				{
					mPhotoList.add(fi);
				}
			}
		}

		// Must run after the list is final and before updatePhoto, which loads the entry at this
		// index.
		setCurIdx();
		setContentView(R.layout.photo_player);

		// Looks up the views that updatePhoto, setRepeat and both handlers use, so it has to come
		// before them.
		initLayout();

		setAnimSlideMode();
		
		updatePhoto();
 
		// Created after initLayout because setRepeat updates mImageButtonBgmAuto. mHandler
		// receives WHAT_ON_COMPLETE_PLAY from this player.
		mMediaPlayer = new MusicMediaPlayer(this, this, MusicMediaPlayer.INNER_BGM, mHandler);
		setRepeat();

		// Default result. A back press that leaves the activity replaces it with RESULT_OK and the
		// current index.
		setResult(RESULT_CANCELED, new Intent());
	}

	/**
	 * Pushes mPlayRepeat to the player and shows the matching icon. A value outside 0 to 2 leaves
	 * the icon unchanged.
	 */
	private void setRepeat()
	{
		mMediaPlayer.setRepeat(mPlayRepeat);
		
		switch(mPlayRepeat)
		{
			case 0 :
				mImageButtonBgmAuto.setImageResource(R.drawable.photo_ctrl_bt_repeat_none);
			break;
			case 1 :
				mImageButtonBgmAuto.setImageResource(R.drawable.photo_ctrl_bt_repeat_one);
			break;
			case 2 :
				mImageButtonBgmAuto.setImageResource(R.drawable.photo_ctrl_bt_repeat_all);
			break;
		}
	}
	
	private void setBGMList(String mPath){
		mPlayLists.add(mPath);	
	}
	
	private void initLayout(){
		mImageView_1 = (ImageView)findViewById(R.id.id_photo_img_1);
		mImageView_2 = (ImageView)findViewById(R.id.id_photo_img_2);
	
		mMenuBgmLinearLayout = (LinearLayout)findViewById(R.id.id_photo_bgm_menu);
		mImageButtonBgmPlayList = (Button)findViewById(R.id.id_photo_bgm_playlist);
		mImageButtonBgmPrev = (ImageButton)findViewById(R.id.id_photo_bgm_prev);
		mImageButtonBgmPlayPause = (ImageButton)findViewById(R.id.id_photo_bgm_playpause);
		mImageButtonBgmNext = (ImageButton)findViewById(R.id.id_photo_bgm_next);
		mImageButtonBgmAuto = (ImageButton)findViewById(R.id.id_photo_bgm_auto);

		mMenuLinearLayout = (LinearLayout)findViewById(R.id.id_photo_menu);
		mImageButtonPrev = (ImageButton)findViewById(R.id.id_photo_menu_prev);
		mImageButtonNext = (ImageButton)findViewById(R.id.id_photo_menu_next);
		mImageButtonRotateLeft = (ImageButton)findViewById(R.id.id_photo_menu_rotate_left);
		mImageButtonRotateRight = (ImageButton)findViewById(R.id.id_photo_menu_rotate_right);
		mImageButtonSlideShow = (ImageButton)findViewById(R.id.id_photo_menu_slideshow);
		mImageButtonBgm = (ImageButton)findViewById(R.id.id_photo_menu_bgm);

		mTextViewTitle = (TextView)findViewById(R.id.videoTitle);
		mTextViewCount = (TextView)findViewById(R.id.videoCount);

		mImageButtonBgmPlayList
		.setOnClickListener(new OnClickListener()
		{
			public void onClick(final View v)
			{
				rotateAngle = 0;

				// Keeps onPause from finishing this activity while the playlist screen is in
				// front. onActivityResult clears it for request code 0.
				mIsPlaylistOn = true;
				
				Intent mIntent = new Intent();
				mIntent.setComponent(
						new ComponentName("net.pelbetro.ntobeplayer", "net.pelbetro.ntobeplayer.music.MusicPlayListActivity"));
				startActivityForResult(mIntent, 0);
			}
		});

		mImageButtonBgmPrev.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						rotateAngle = 0;
						mMediaPlayer.prevPlay();
					}
				}		
		);

		mImageButtonBgmPlayPause.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						rotateAngle = 0;
						if(mMediaPlayer != null) {
							if(!mMediaPlayer.isMediaPlayNull()) {
								// Music that was not playing is starting now, though it may only
								// play once it is prepared.
								boolean wasPlaying = mMediaPlayer.isPlaying();
								mMediaPlayer.playnPause();

								if(!wasPlaying) {
									mImageButtonBgmPlayPause.setBackgroundResource(
											R.drawable.photo_bgm_pause);
								}
								else {
									mImageButtonBgmPlayPause.setBackgroundResource(
											R.drawable.photo_bgm_play);
								}
							}
							else {
								// No media is loaded yet, so play() stops and starts the player
								// and shows the pause icon.
								play();
							}
						}
					}
				}		
		);
		
		mImageButtonBgmNext.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) { 
						rotateAngle = 0;
						mMediaPlayer.nextPlay(false, true);
					}
				}		
		);
		
		mImageButtonBgmAuto.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						rotateAngle = 0;
						
						if(mPlayRepeat == 2)
						{
							mPlayRepeat = 0;
						}
						else
						{
							mPlayRepeat++;
						}
						setRepeat();
					}
				}		
		);

		mImageButtonPrev.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						// Changing photos by hand ends a running slideshow. Removing the pending
						// step stops it from advancing again.
						if(isSlideShow) {
							isSlideShow = false;
							mPhotoHandler.removeMessages(GO_SLIDESHOW);
							makeToast(getResources().getString(R.string.slide_stop));
						}
						prevPhoto();
						showMenu();
					 }
				}		
		);
		
		mImageButtonNext.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						if(isSlideShow) {
							isSlideShow = false;
							mPhotoHandler.removeMessages(GO_SLIDESHOW);
							makeToast(getResources().getString(R.string.slide_stop));
						}
						nextPhoto();
						showMenu();
					 }
				}		
		);

		mImageButtonRotateRight.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						if(isSlideShow) {
							isSlideShow = false;
							mPhotoHandler.removeMessages(GO_SLIDESHOW);
							makeToast(getResources().getString(R.string.slide_stop));
						}
						// Right turns go 0, 90, 180, 270, 0. A left turn from 0 gives -90, because
						// Java's % keeps the sign, and rotate accepts the negative angle.
						rotateAngle += 90;
						rotateAngle %= 360;
						rotatePhoto(true);
						showMenu();
					}
				}		
		);

		mImageButtonRotateLeft.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						if(isSlideShow) {
							isSlideShow = false;
							mPhotoHandler.removeMessages(GO_SLIDESHOW);
							makeToast(getResources().getString(R.string.slide_stop));
						}
						rotateAngle -= 90;
						rotateAngle %= 360;
						rotatePhoto(false);
						showMenu();
					 }
				}		
		);
		
		mImageButtonSlideShow.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						// Toggles the slideshow. Starting it also starts music that isn't playing;
						// stopping it always stops the music.
						isSlideShow = !isSlideShow;
						
						if(isSlideShow) {
							setAnimSlideMode();
							makeToast(getResources().getString(R.string.slide_start) );
							if(mMediaPlayer != null) {
								if(!mMediaPlayer.isPlaying()) {
									play();
								}
							}
							
							mPhotoHandler.sendEmptyMessage(INVISIBLE_MENU);
							// The first step comes after 500 ms. Each GO_SLIDESHOW then re-posts
							// itself after slideSpeed.
							mPhotoHandler.sendEmptyMessageDelayed(GO_SLIDESHOW, 500);
						}
						else {
							setAnimSlideMode();
							makeToast(getResources().getString(R.string.slide_stop));
							mMediaPlayer.stop();
							mPhotoHandler.removeMessages(GO_SLIDESHOW);
						}

						rotateAngle = 0;
						
						// A started slideshow has its music playing or starting; a stopped one
						// has stopped it.
						if(isSlideShow)
						{
							mImageButtonBgmPlayPause.setBackgroundResource(
									R.drawable.photo_bgm_pause);
						}
						else
						{
							mImageButtonBgmPlayPause.setBackgroundResource(
									R.drawable.photo_bgm_play);
						}
					}
				}		
		);
		
		mImageButtonBgm.setOnClickListener(
				new OnClickListener()
				{
					public void onClick(View v) {
						rotateAngle = 0;

						// Toggles the BGM submenu. On opening, focus moves to the playlist button
						// and the play/pause icon is set from the player's state.
						if(mMenuBgmLinearLayout.isShown()) {
							hideMenuBgm();
						}
						else {
							mMenuBgmLinearLayout.setVisibility(View.VISIBLE);
							mImageButtonBgm.setBackgroundResource(R.drawable.photo_bt_press);
							mImageButtonBgmPlayList.requestFocus();
							if(mMediaPlayer.isPlaying()) {
								mImageButtonBgmPlayPause.setBackgroundResource(
										R.drawable.photo_bgm_pause);
							}
							else {
								mImageButtonBgmPlayPause.setBackgroundResource(
										R.drawable.photo_bgm_play);
							}
						}
					}
				}
		);
		
		mImageButtonNext.requestFocus();
	}
	

	
	/**
	 * Removing the pending hide first restarts the 3-second timer. Quick photo changes therefore
	 * keep the title up until 3 seconds after the last change.
	 */
	private void showVideoTitle(String title, String current) {	
		if(!mIsShowNameOption)
			return;				
		
		mTextViewTitle.setText(" " + title);
		mTextViewCount.setText(current);		
		
		mTextViewTitle.setVisibility(View.VISIBLE);			
		mTextViewCount.setVisibility(View.VISIBLE);			
		mHandler.removeMessages(WHAT_HIDE_TEXT_TITLE);
		mHandler.sendEmptyMessageDelayed(WHAT_HIDE_TEXT_TITLE, 3000);
	}	
	
	/**
	 * Shows the text already set, with the same 3-second timer. It is reached through
	 * WHAT_SHOW_TEXT_TITLE.
	 */
	private void  showVideoTitle() {
		if(!mIsShowNameOption)
			return;				
		
		mTextViewTitle.setVisibility(View.VISIBLE);
		mTextViewCount.setVisibility(View.VISIBLE);
		
		mHandler.removeMessages(WHAT_HIDE_TEXT_TITLE);
		mHandler.sendEmptyMessageDelayed(WHAT_HIDE_TEXT_TITLE, 3000);
	}
	
	
	/**
	 * Focus returns to the BGM button, so D-pad keys land on the main menu.
	 */
	protected void hideMenuBgm(){
		mMenuBgmLinearLayout.setVisibility(View.GONE);
		mImageButtonBgm.setBackgroundResource(R.drawable.photo_menu_background);
		mImageButtonBgm.requestFocus();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// DPAD_CENTER always posts VISIBLE_MENU here, and the branch below also handles it
		// together with MENU.
		if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			showMenu();
		}
		
		if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
				keyCode == KeyEvent.KEYCODE_MENU) {
			// A hidden menu is shown with focus on the slideshow or next button, and the key is
			// reported as unhandled. A MENU press while the menu is shown hides it.
			if(!mMenuLinearLayout.isShown()) {
				showMenu();
				
				if(isSlideShow) {
					mImageButtonSlideShow.requestFocus();
				}
				else{
					mImageButtonNext.requestFocus();
				}
				return false;
				}else if(keyCode == KeyEvent.KEYCODE_MENU) {
					mPhotoHandler.sendEmptyMessage(INVISIBLE_MENU);
			}		
		}
		else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			// Left and right change photos only when the menu is hidden and no slideshow runs.
			// Otherwise they bring up the menu, unless the BGM submenu is open.
			if(!mMenuLinearLayout.isShown() && !isSlideShow) {
				prevPhoto();
			}
			else if(!mMenuBgmLinearLayout.isShown()) {
				showMenu();
			}
		}
		else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if(!mMenuLinearLayout.isShown() && !isSlideShow) {
				nextPhoto();
			}
			else if(!mMenuBgmLinearLayout.isShown()) {
				showMenu();
			}
		}
		else if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if(isSlideShow && !mMenuLinearLayout.isShown()) {
				// Up lengthens the interval and down shortens it. Example: 3000 goes up to 4000,
				// shown as 4 through the slide_speed string; 9000 stays at 9000.
				slideSpeed += 1000;				
				slideSpeed = slideSpeed > 9000 ? 9000 : slideSpeed;
								
				makeToast(String.format(getResources().getString(R.string.slide_speed, slideSpeed/1000)));
			}
		}
		else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if(isSlideShow && !mMenuLinearLayout.isShown()) {
				slideSpeed -= 1000;
				slideSpeed = slideSpeed < 2000 ? 2000 : slideSpeed;
				makeToast(String.format(getResources().getString(R.string.slide_speed, slideSpeed/1000)));
			}
			else if(mMenuBgmLinearLayout.isShown()) {
				hideMenuBgm();
			}
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes one layer at a time: first the BGM submenu (returning to the main menu),
			// then the main menu. Only after that does it leave, returning curPhotoIndex with
			// RESULT_OK.
			if(mMenuBgmLinearLayout.getVisibility() == View.VISIBLE) {
				hideMenuBgm();
				showMenu();
				return true;
			}
			else if(mMenuLinearLayout.getVisibility() == View.VISIBLE) {
				mMenuLinearLayout.setVisibility(View.GONE);
				return true;
			}
			else {
				Intent intent=getIntent();
				intent.putExtra("curPhotoIndex", curPhotIdx);
				setResult(RESULT_OK,intent);
				
				return super.onKeyDown(keyCode, event);
			}
		} 
		
		return super.onKeyDown(keyCode, event);
	}

	private void  showMenu() {
		mPhotoHandler.sendEmptyMessage(VISIBLE_MENU);
	}
	
	private void setAnimSlideMode() {
	}

	/**
	 * Loads entry curPhotIdx into mImageView_1 with AsyncTasks, cancelling the tasks from the
	 * previous call so an older, slower decode can't overwrite a newer photo. Outside a slideshow
	 * a thumbnail and the title are shown first; during one only the full image loads. An index
	 * past the end loads nothing.
	 */
	private void updatePhoto() {
		try {
			
			if(!isSlideShow) {
				if(mPreUpdateThumbnailTask != null) {
					mPreUpdateThumbnailTask.cancel(true);
				}
		
				if(mPhotoList.size()>curPhotIdx)
				{
					UpdateThumbnailAsyncTask ut = new UpdateThumbnailAsyncTask(mImageView_1);
					ut.execute(mPhotoList.get(curPhotIdx));
					mPreUpdateThumbnailTask = ut;
				
					String filename = mPhotoList.get(curPhotIdx).getFileName();
					// Keeps the text after the last slash. With no slash, lastIndexOf gives -1 and
					// the whole name is kept. Count example: index 2 of 10 gives " (3/10)".
					String title = filename.substring(filename.lastIndexOf("/")+1);		
							
					String strCount = mPhotoList!=null? " (" + (curPhotIdx+1) +"/" + (mPhotoList.size()) +")":"";
				
					showVideoTitle(title, strCount);
				}
			}

			if(mPreUpdatePhotoTask != null) {
				mPreUpdatePhotoTask.cancel(true);
			}
			
			if(mPhotoList.size()>curPhotIdx)
			{
				// Started after the thumbnail task, so its onPostExecute can cancel that task.
				UpdatePhotoAsyncTask up = new UpdatePhotoAsyncTask(mImageView_1);
				up.execute(mPhotoList.get(curPhotIdx));
				mPreUpdatePhotoTask = up;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			Log.e(TAG, ""+e.toString());
			
			// Tried once more after a second; a second failure is only logged.
			if(!mUpdateRetry) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				// Set around the recursive call, so a failure inside it is only logged, and
				// cleared afterwards so later calls may retry. The sleep blocks the calling
				// thread.
				mUpdateRetry = true;
				updatePhoto();
				mUpdateRetry = false;
			}
		}
	}
	
	/**
	 * Maps an EXIF orientation tag to clockwise degrees. Mirrored, normal and undefined values
	 * give 0.
	 */
	private int getDegreesForRotation(int value) {
		switch (value) {
        case ExifInterface.ORIENTATION_ROTATE_90:
            return 90;
        case ExifInterface.ORIENTATION_ROTATE_180:
            return 180;
        case ExifInterface.ORIENTATION_ROTATE_270:
            return 270;
        default:
        }
        return 0;
	}
	
	/**
	 * Rotates about the bitmap centre with filtering. A degrees value of 0 or a null bitmap
	 * returns the input unchanged. createBitmap sizes the result to the rotated bounds, so a
	 * 90-degree turn swaps width and height.
	 */
	public static Bitmap rotate(Bitmap b, int degrees) 
	{
		
	    if (degrees != 0 && b != null) {
	        Matrix m = new Matrix();
	        m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
	        try {
	            Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	            if (b != b2) {
	                b = b2;
	            }
	        } catch (OutOfMemoryError ex) {
	            // 메모리가 부족해서 회전시키지 못할 경우 그냥 원본을 반환합니다.
	        } catch (Exception e){
	        	e.printStackTrace();
	        }
	    }
	    return b;
	}
	
	
	
	/**
	 * Moves to the following photo, wrapping at the end, and loads it. rotateAngle resets because
	 * the new bitmap starts unrotated.
	 */
	private void nextPhoto() {
		setAnimSlideMode();

		// nextPhotIdx is computed from the index before curPhotIdx moves.
		updatePhotoNextIdx(true);
		updatePhotoCurIdx(true);
		updatePhoto();
		
		rotateAngle = 0;
	}
	
	private void prevPhoto() {
		setAnimSlideMode();

		updatePhotoNextIdx(false);
		updatePhotoCurIdx(false);
		updatePhoto();

		rotateAngle = 0;
	}


	private void updatePhotoCurIdx(boolean next) {

		if(next) {
			// Wraps around: from the last index to 0 going forward, and from 0 to the last index
			// going back. An empty list stays at 0.
			curPhotIdx = curPhotIdx < (mPhotoList.size()-1) ? ++curPhotIdx : 0;
		}
		else {
			curPhotIdx = curPhotIdx <= 0 ? Math.max(mPhotoList.size()-1, 0) : --curPhotIdx;									
		}
	}
	
	/**
	 * Example with 5 photos: forward from 4 gives 0 and back from 0 gives 4. With an empty list,
	 * back gives -1.
	 */
	private void updatePhotoNextIdx(boolean next) {		
		if(next) {
			nextPhotIdx = curPhotIdx + 1 >  mPhotoList.size() - 1 ? 0 : curPhotIdx + 1;
		}
		else {
			nextPhotIdx =  curPhotIdx - 1 < 0 ? mPhotoList.size() - 1 : curPhotIdx - 1;									
		}
	}
	/**
	 * Last full-size bitmap decoded. It is written on the AsyncTask worker thread, read by
	 * rotatePhoto, and already includes the EXIF turn.
	 */
	protected Bitmap mBitmap = null;

	/**
	 * Turns mBitmap by the whole of rotateAngle, so each press starts again from the loaded image.
	 * The right flag is not read.
	 */
	private void rotatePhoto(boolean right)
	{
		mImageView_1.setImageBitmap(rotate(mBitmap, rotateAngle));
	}

	private Bitmap setBitmapRotate(Bitmap bmp, int rotate, int destX, int destY)
	{
         Matrix matrix = new Matrix();
         matrix.postRotate(rotate);

         Bitmap rotateBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
         Bitmap.createScaledBitmap(rotateBitmap, destX, destY, true);
         return rotateBitmap;
	}
	/**
	 * Shows msg in a fresh short toast and keeps it in mToast.
	 */
	private void makeToast(String msg) {
		mToast.setText(msg);
		mToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);					
		mToast.show();
	}

	private Bitmap setBitmapRotate(Bitmap bmp)
	{
         Matrix matrix = new Matrix();
         matrix.postRotate(rotateAngle);

         return (Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true));
	}

	/**
	 * Handles title and music messages. It hides or reshows the title and count, restarts music on
	 * the stop-play broadcast only if it was playing, and resets the play icon when the player
	 * reports completion.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case WHAT_HIDE_TEXT_TITLE:
				mTextViewTitle.setVisibility(View.INVISIBLE);
				mTextViewCount.setVisibility(View.INVISIBLE);
				break;
				
			case WHAT_SHOW_TEXT_TITLE:
				showVideoTitle();
				break;
				
			case WHAT_MUSICMEDIAPLAYER_STOP_PLAY :
				if(mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                    mMediaPlayer.play(); 
				}
				break;
				
			case WHAT_ON_COMPLETE_PLAY :
				mImageButtonBgmPlayPause.setBackgroundResource(
						R.drawable.photo_bgm_play);
				break;
			}
		}
	};	

	/**
	 * Handles menu visibility and slideshow steps on the main thread.
	 */
	private Handler mPhotoHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case VISIBLE_MENU:
				mMenuLinearLayout.setVisibility(View.VISIBLE);		
				break;
			case INVISIBLE_MENU:
				mMenuLinearLayout.setVisibility(View.GONE);
				break;

			// Advances one photo and re-posts itself, so the slideshow runs until something
			// removes GO_SLIDESHOW.
			case GO_SLIDESHOW:
				nextPhoto();
				mPhotoHandler.sendEmptyMessageDelayed(GO_SLIDESHOW, slideSpeed);
				break;
			}
		}
	};

	CursorUtils mCursorUtils;

    /**
     * Disables the cursor while the viewer is in front. onPause enables it again.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        
        mCursorUtils.setCursorEnable(false);
    }
	

	/**
	 * Stops the player, starts it again, then shows the pause icon.
	 */
	@Override
	public void play() {
		mMediaPlayer.stop();
		mMediaPlayer.play();
		
		mImageButtonBgmPlayPause.setBackgroundResource(R.drawable.photo_bgm_pause);
	}

	@Override
	public void changeCenterContentName() {
	}

	@Override
	public void renewCoverFlowContent() {
	}
	
	private MusicMediaPlayer mMediaPlayer;

	/**
	 * Passes the stop-play broadcast to mHandler, so the work runs on the main thread.
	 */
	class MusicReceiver extends BroadcastReceiver
	{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		mHandler.sendEmptyMessage(WHAT_MUSICMEDIAPLAYER_STOP_PLAY);
	}
	}

	IntentFilter filter = new IntentFilter(MusicMediaPlayer.ACTION_MEDIAPLAYER_STOP_PLAY);
	MusicReceiver mReceiver = new MusicReceiver();

	private boolean mIsPlaylistOn = false;

	/**
	 * Registers the receiver here; onDestroy unregisters it. Unless the playlist screen was
	 * opened, pausing ends the slideshow, stops the music and finishes the activity.
	 */
	@Override
	public void onPause() {
		super.onPause();

		mCursorUtils.setCursorEnable(true);
		
		registerReceiver(mReceiver, filter);

		if(!mIsPlaylistOn){
			if(isSlideShow) {
				isSlideShow = false;
				mPhotoHandler.removeMessages(GO_SLIDESHOW);
			}

			mMediaPlayer.stop();
			finish();
		}
	}

	/**
	 * Runs on return from the playlist (request 0) and clears mIsPlaylistOn so the next pause
	 * finishes again. While music plays, it calls play when the playlist is non-empty and
	 * curPlayIdx is negative. It stops the player when the playlist is empty and curPlayIdx is not
	 * negative. When nothing plays, the player is stopped.
	 */
	protected void onActivityResult(int requestCode,int resultCode, Intent data){   
		super.onActivityResult(requestCode, resultCode, data);   

		if(requestCode==0){   
			mIsPlaylistOn = false;

			if(mMediaPlayer.isPlaying()) {
				if(MusicPlayListActivity.mMusicPlayList.size()>0)
				{
					if(MusicPlayListActivity.curPlayIdx < 0)
					{
						mMediaPlayer.play();					
					}
				}
				else{
					if(MusicPlayListActivity.curPlayIdx >= 0)
					{
						mMediaPlayer.stop();
					}
				}
			}	
			else{
				mMediaPlayer.stop();
			}
		}   
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	/**
	 * Every touch goes to the gesture detector, and its result is returned.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		return mGestureDetector.onTouchEvent(ev);
	}

	class SimpleGestureListener extends SimpleOnGestureListener {

		public boolean onDoubleTap(MotionEvent e) { 
			return true; 
		}
		
		
		/**
		 * During a slideshow, a downward fling (positive velocityY) shortens the interval and an
		 * upward one lengthens it, within the same 2000 to 9000 ms range as the keys. Otherwise a
		 * rightward fling moves to the next photo and a leftward one to the previous photo, but
		 * only with the menu hidden.
		 */
		public boolean onFling(MotionEvent e1, MotionEvent e2, 
				float velocityX, float velocityY) {
			if(isSlideShow) {
				if(velocityY > 0) {
					slideSpeed -= 1000;
					slideSpeed = slideSpeed < 2000 ? 2000 : slideSpeed;
					makeToast(String.format(getResources().getString(R.string.slide_speed, slideSpeed/1000)));
				}
				else {
					slideSpeed += 1000;
					slideSpeed = slideSpeed > 9000 ? 9000 : slideSpeed;
					makeToast(String.format(getResources().getString(R.string.slide_speed, slideSpeed/1000)));
				}
			}
			else {
				if(0 < velocityX) {//touch move right
					if(!mMenuLinearLayout.isShown() && !isSlideShow) {
						nextPhoto();
					}
				}
				else {
					if(!mMenuLinearLayout.isShown() && !isSlideShow) {
						prevPhoto();
					}
				}
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		/**
		 * Uses the same layering as the back key, except that a hidden menu is shown. Removing
		 * INVISIBLE_MENU stops a pending hide from closing a menu just opened.
		 */
		public boolean onSingleTapUp(MotionEvent e) {
			if(mMenuBgmLinearLayout.getVisibility() == View.VISIBLE) {
				hideMenuBgm();
				showMenu();
			}
			else if(mMenuLinearLayout.getVisibility() == View.VISIBLE) {
				mMenuLinearLayout.setVisibility(View.GONE);
			}
			else {
				showMenu();
			}
			mPhotoHandler.removeMessages(INVISIBLE_MENU);
			return true;
		}
	}
	
	
	/**
	 * Decodes the full image on a worker thread, sampled down by width, then turns it by EXIF for
	 * JPEG names. The view is held weakly, so a task that outlives the activity does not keep the
	 * view.
	 */
	class UpdatePhotoAsyncTask extends AsyncTask<FileInfo, Void, Bitmap>
	{
		WeakReference<ImageView> mImageView;
		
		public UpdatePhotoAsyncTask(ImageView iv)
		{
			mImageView = new WeakReference<ImageView>(iv);
		}

		@Override
		protected Bitmap doInBackground(FileInfo... params)
		{
			BitmapFactory.Options w_options = new BitmapFactory.Options();
			FileInputStream fis = null;
			Bitmap bitmap = null;

			try {	
				fis= new FileInputStream(new File(params[0].getAbsolutePath()));
				FileDescriptor fd = fis.getFD();

				w_options.inSampleSize = 1;
				// The first pass only fills outWidth/outHeight and allocates no pixels. The real
				// decode below then uses the computed inSampleSize.
				w_options.inJustDecodeBounds = true; 
				// The bounds pass reads through the file descriptor; the real decode below opens
				// the file again by path.
				BitmapFactory.decodeFileDescriptor(fd, null, w_options); 

				// Rounds width divided by screen width up, unless it is within 0.1 of a whole
				// number. Example: 4000 / 960 is about 4.17, plus 0.9 gives 5. A width of 960
				// gives 1.9, so 1. A failed bounds read gives 0, which the decoder treats as 1.
				w_options.inSampleSize = (int)(w_options.outWidth/SCREEN_WIDTH + 0.9f);

				w_options.inJustDecodeBounds = false;

				bitmap = BitmapFactory.decodeFile(params[0].getAbsolutePath(), w_options);				
				

				// EXIF orientation is read for paths ending in "jpg" or "jpeg", compared in lower
				// case. Other files are shown as decoded.
				if(params[0].getAbsolutePath().toLowerCase().endsWith("jpg") || params[0].getAbsolutePath().toLowerCase().endsWith("jpeg")){
					ExifInterface exif = new ExifInterface(params[0].getAbsolutePath());
				
					if(exif != null) {
						// A missing tag falls back to ORIENTATION_UNDEFINED, which gives 0 and no
						// rotation.
						int degrees = getDegreesForRotation(exif.getAttributeInt(
								ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_UNDEFINED));
						bitmap = rotate(bitmap, degrees);
					}
				}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// If the open or decode fails, bitmap stays null, so mBitmap becomes null and the view
			// is cleared.
			mBitmap = bitmap;
			
			return bitmap;
		
		}
		
		@Override
		protected void onPostExecute(Bitmap result)
		{
			super.onPostExecute(result);
			
			ImageView iv = mImageView.get();

			// Cancels the thumbnail task, so a thumbnail that finishes later can't replace the
			// full image in the same view.
			if (mPreUpdateThumbnailTask != null)
			{
				mPreUpdateThumbnailTask.cancel(true);
			}

			if (iv != null)
			{
				iv.setImageBitmap(result);
			}
		}
		 
	}

	/**
	 * Latest tasks started by updatePhoto, kept so the next call can cancel them.
	 */
	private UpdateThumbnailAsyncTask mPreUpdateThumbnailTask = null;

	private UpdatePhotoAsyncTask mPreUpdatePhotoTask = null;
	
	/**
	 * Fetches the entry's thumbnail drawable off the main thread and shows it as a placeholder
	 * until the full decode arrives.
	 */
	class UpdateThumbnailAsyncTask extends AsyncTask<FileInfo, Void, Drawable> 
	{
		WeakReference<ImageView> mImageView;
		
		public UpdateThumbnailAsyncTask(ImageView iv)
		{
			mImageView = new WeakReference<ImageView>(iv);
		}

		
		
		@Override
		protected Drawable doInBackground(FileInfo... params)
		{			
			return params[0].getThumbnailDrawable();
		}
	
		@Override
		protected void onPostExecute(Drawable result) 
		{
			super.onPostExecute(result);
			
			ImageView iv = mImageView.get();

			if(iv != null)
				iv.setImageDrawable(result);
		}
	}
}
