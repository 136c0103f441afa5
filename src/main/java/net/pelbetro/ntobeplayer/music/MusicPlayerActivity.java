/*
 * Plays music from the shared static list `MusicPlayListActivity.mMusicPlayList` and shows a cover
 * view, track text, a seek bar and control buttons. Playback goes through one `MusicMediaPlayer`,
 * which gets this activity as its callback and `mMusicPlayerHandler` as its handler. Cover
 * thumbnails load one entry at a time through `FileInfoSetter` tasks. Case 0 of the handler takes
 * the loaded entry's thumbnail and starts the next load inside a window around the current track.
 * `onResume` builds or rebuilds the cover view and starts playback, and `onPause` saves the
 * position and list size that the next resume compares against. A `Runnable` re-posts itself every
 * 500 ms to move the seek bar while audio plays.
 */
package net.pelbetro.ntobeplayer.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

import net.pelbetro.ntobeplayer.R;
import net.pelbetro.ntobeplayer.utils.CursorUtils;
import net.pelbetro.ntobeplayer.utils.FileInfo;
import net.pelbetro.ntobeplayer.utils.FileInfoSetter;
import net.pelbetro.ntobeplayer.utils.FileManager;
import net.pelbetro.ntobeplayer.utils.SavePreference;
import net.pelbetro.ntobeplayer.utils.nLog;

/**
 * Music Player Top Activity
 * this class has to implements MusicMediaPlayerCallback
 * because to communicate with MusicMediaPlayer object
 */
public class MusicPlayerActivity extends Activity implements MusicMediaPlayerCallback {

	private static final boolean LOGD = false;
	private static final String TAG = "MusicPlayerActivity";

	/**
	 * Request code passed to `startActivityForResult` for the playlist screen and checked again in
	 * `onActivityResult`.
	 */
	protected static final int REQUEST_MUSIC_PLAYLIST = 0;

	FileInfo fileinfo;
	private CoverSurfaceView mCoverSurfaceView;
	private LinearLayout mGLSurfaceLayout;
	private TextView mTextViewArtist;
	private TextView mTextViewAlbum;
	private TextView mTextViewTrack;
	private TextView mTextViewCurTime;
	private TextView mTextViewTotalTime;
	private SeekBar mSeekBar;
	private ImageView mImageButtonSeekPlay;
	private ImageButton mImageButtonAuto;
	private ImageButton mImageButtonPrev;
	private ImageButton mImageButtonPlayPause;
	private ImageButton mImageButtonNext;
	private ImageButton mImageButtonPlayList;
	/**
	 * Set true by `stop` and `resetLayout` and false by `play`. While it is true,
	 * `onProgressChanged` ignores seek bar drags by the user.
	 */
	private boolean mIsStopted;

	/**
	 * Repeat mode: 0 shows the none icon, 1 the one icon, and any other value the all icon. The
	 * auto button cycles it 0, 1, 2, 0, and it is stored under "music_repeat".
	 */
	private int mPlayRepeat = 0;
	/**
	 * Runs the `notification` progress updater, separate from `mMusicPlayerHandler`.
	 */
	private final Handler handler = new Handler();
	int mLastSeekEventTime = 0;
	
	/**
	 * Set just before the playlist screen opens so the next `onPause` keeps playing instead of
	 * stopping. That `onPause` clears it again.
	 */
	private boolean isPlayList = false;
	/**
	 * Cover position saved in `onPause`, or set to the added entry in explorer mode. `resetLayout`
	 * and `initFlowContent` show track info for it.
	 */
	private int lastPlayPosition = 0;
	/**
	 * Playlist size at the last pause. `onResume` rebuilds only if the size changed, and
	 * non-explorer loading starts at this index.
	 */
	private int prevListSize = 0;	
	/**
	 * True when the "mode" extra equals "EXPLORER". `onResume` then always rebuilds and
	 * `setPlayList` adds the single "file" entry.
	 */
	private boolean isExplorer = false;

	/**
	 * Index of the playlist entry whose thumbnail load was started most recently and is read next
	 * by handler case 0.
	 */
	private int updatePlayIdx = 0;
	
	/**
	 * The one thumbnail task in flight. Every start point cancels the previous task before
	 * creating a new one.
	 */
	private FileInfoSetter fis;
	
	SavePreference mSavePreference = SavePreference.getInstance();
	
	CursorUtils mCursorUtils;

	public static final int WHAT_MUSICMEDIAPLAYER_STOP_PLAY =1;
	public static final int WHAT_RESET_PROGRESSBAR = 2;
	/**
	 * Case 0 handles thumbnail progress. The other two cases restart playback or reset the
	 * progress display.
	 */
	Handler mMusicPlayerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0: // thumbnail setting...
					// check update thumbnail index
				if(updatePlayIdx < 0 || updatePlayIdx > MusicPlayListActivity.mMusicPlayList.size()-1) 
					break;
				// Only a non-null bitmap is pushed to the cover view. The text info is refreshed
				// only when this entry is the current track.
				Bitmap bmp = MusicPlayListActivity.mMusicPlayList.get(updatePlayIdx).getThumbnail();
				if(bmp != null )
					mCoverSurfaceView.updateBitmap(updatePlayIdx, bmp);

				if(updatePlayIdx == mMediaPlayer.getCurPosition())
					updateAlbumInfo(updatePlayIdx);

				updatePlayIdx++;
				isExplorer = false;
				
				// Load window end: the current track plus half the cover buffer, clamped to the
				// last index. For example, with a buffer of 10, current 3 and a list of 20, edge
				// is 8; with a list of 6, edge is 5.
				int offset = mCoverSurfaceView.getBuffSize() / 2;
				int edge = 0;

				if(mMediaPlayer.getCurPosition()+offset < MusicPlayListActivity.mMusicPlayList.size()) 
					edge = mMediaPlayer.getCurPosition()+offset;
				else
					edge = MusicPlayListActivity.mMusicPlayList.size()-1;
				
				Log.d(TAG,"lastIndex : "+edge);
				
				// Skips entries whose cover slot already holds a thumbnail, so only empty slots up
				// to edge are loaded.
				while(updatePlayIdx < edge && !mCoverSurfaceView.isThumEmpty(updatePlayIdx)) {
					updatePlayIdx++;
				}

				// Ends the chain once the index passes the window or the list.
				if(updatePlayIdx > edge || updatePlayIdx >= MusicPlayListActivity.mMusicPlayList.size())
					break;

				if(isExplorer)
					break;

				
				if(fis != null) {
					fis.cancel(true);
				}
				// `this` here is the handler, so the next load reports back to this same handler.
				fis = new FileInfoSetter(MusicPlayListActivity.mMusicPlayList.get(updatePlayIdx), this);
				fis.execute();
				break;

			case WHAT_MUSICMEDIAPLAYER_STOP_PLAY:
				// The stop and restart happen only if something is playing; a paused or stopped
				// player is left alone, and an emptied list only stops.
				if(mMediaPlayer.isPlaying()) {
					stop();
					// As in onResume, play() is used only while the list holds an entry.
					if(MusicPlayListActivity.mMusicPlayList.size() > 0)
						play();
					
				}
				break;
				
			case WHAT_RESET_PROGRESSBAR:
				// Restores the idle display without stopping the player.
				resetLayout();
				break;
			}
		}
	};
	/**
	 * Field initializers run in textual order, so `mMusicPlayerHandler` is already built when it
	 * is passed here.
	 */
	private MusicMediaPlayer mMediaPlayer = new MusicMediaPlayer(this, this, MusicMediaPlayer.PLAYLIST, mMusicPlayerHandler);

	/**
	 * Resets the current time and seek bar but keeps the total time. It then reshows the text for
	 * `lastPlayPosition`, not for the player's position.
	 */
	private void resetLayout(){
		mIsStopted = true;
		mTextViewCurTime.setText(makeTimeString(0));
		mSeekBar.setProgress(0);
		updateAlbumInfo(lastPlayPosition);
		
	}
	/**
	 * Marking the activity stopped first makes user seek bar changes no-ops until `play` clears
	 * the flag.
	 */
	protected void stop() {
		mIsStopted = true;
		mMediaPlayer.stop();
		mTextViewCurTime.setText(makeTimeString(0));
		mTextViewTotalTime.setText(makeTimeString(0));
		mSeekBar.setProgress(0);
	}

	/**
	 * Callers use this only while the list holds at least one entry, because the thumbnail step
	 * below indexes the list. The method stops first so the displays and seek bar start from zero.
	 * It then starts playback and the progress loop, and restarts thumbnail loading around the new
	 * track.
	 */
	@Override
	public void play() {
		stop();
		
		mIsStopted = false;
		
		mMediaPlayer.play();
		
		mImageButtonSeekPlay.setBackgroundResource(R.drawable.music_seekbar_play);
		updateAlbumInfo(mMediaPlayer.getCurPosition());
		
		mTextViewCurTime.setText(makeTimeString(0));
		mTextViewTotalTime.setText(makeTimeString(0));
		mSeekBar.setProgress(0);
		
		updateSeekBar();

		// Window is current ± half the buffer, clamped to the list. For example, with a buffer of
		// 10, current 2 and a list of 20, loading starts at 0 and lastIndex is 7.
		int offset = mCoverSurfaceView.getBuffSize() / 2;
		int edge = mMediaPlayer.getCurPosition() - offset;
		int lastIndex = 0;

		if(mMediaPlayer.getCurPosition()+offset < MusicPlayListActivity.mMusicPlayList.size()) 
			lastIndex = mMediaPlayer.getCurPosition()+offset;
		else
			lastIndex = MusicPlayListActivity.mMusicPlayList.size()-1;

		if(edge < 0) edge = 0;

		updatePlayIdx = edge;
		
		Log.d(TAG,"load thumnail index : "+updatePlayIdx+" ~ "+lastIndex);
		
		// Advances past filled cover slots. The index is capped at lastIndex, so a fully filled
		// window still reloads lastIndex.
		while(!mCoverSurfaceView.isThumEmpty(updatePlayIdx)) {
			updatePlayIdx++;
			if(updatePlayIdx >= lastIndex) {
				updatePlayIdx = lastIndex;
				break;
			}
		}

			if(fis != null) {
				// Pending case 0 messages are dropped along with the old task, so they can't
				// advance `updatePlayIdx` from the new start.
				mMusicPlayerHandler.removeMessages(0);
				fis.cancel(true);
			}
			fis = new FileInfoSetter(MusicPlayListActivity.mMusicPlayList.get(updatePlayIdx), mMusicPlayerHandler);
			fis.execute();

	}

	/****************************************************
	 * MusicPlayerActivity override functions
	 ****************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		mCursorUtils = new CursorUtils(this.getApplicationContext());
		// The cursor is disabled while this screen is in front. `onPause` enables it and
		// `onResume` disables it again.
		mCursorUtils.setCursorEnable(false);

		Intent intent = getIntent();
		String mode = intent.getStringExtra("mode");
		ArrayList<String> fileList = intent.getStringArrayListExtra("filelist");

		// A filelist extra replaces the shared playlist, and only music files are kept.
		if(fileList != null && fileList.size() > 0) {
			MusicPlayListActivity.mMusicPlayList.clear();
			for(String string : fileList) {
				File file = new File(string);
				FileInfo fi = new FileInfo(file.getAbsolutePath(), file.getName(), file.lastModified(), this.getApplicationContext());
				if(fi.isType(FileManager.MODE_MUSIC))
					MusicPlayListActivity.mMusicPlayList.add(fi);
			}
		}
			
			
		// A null mode leaves `isExplorer` false.
		if(mode!= null ) isExplorer = mode.equals("EXPLORER");	

		setContentView(R.layout.music_player);
		
		mIsStopted = false;
		
		// `initLayout` must run after `setContentView`, since it looks up views from that layout.
		initLayout();
	}

	private void initLayout() {
		mGLSurfaceLayout = (LinearLayout)findViewById(R.id.id_3dcover);
		
		mTextViewTrack = (TextView)findViewById(R.id.id_track);
		mTextViewArtist = (TextView)findViewById(R.id.id_artist);
		mTextViewAlbum = (TextView)findViewById(R.id.id_album);
		
		mTextViewCurTime = (TextView)findViewById(R.id.id_currenttime);
		mTextViewTotalTime = (TextView)findViewById(R.id.id_totaltime);

		mSeekBar = (SeekBar)findViewById(R.id.id_music_seekbar);
		mImageButtonSeekPlay = (ImageView)findViewById(R.id.id_seekbar_playpause);
		
		mImageButtonAuto = (ImageButton)findViewById(R.id.id_music_player_auto);
		mImageButtonPrev = (ImageButton)findViewById(R.id.id_music_player_prev);
		mImageButtonPlayPause = (ImageButton)findViewById(R.id.id_music_player_playpause);
		mImageButtonNext = (ImageButton)findViewById(R.id.id_music_player_next);
		mImageButtonPlayList = (ImageButton)findViewById(R.id.id_music_player_playlist);

		// to make the textview animate using text setSelected
		mTextViewTrack.setSelected(true);
		mTextViewTrack.setFocusable(false);
		
		mTextViewArtist.setSelected(true);
		mTextViewArtist.setFocusable(false);
		
		mTextViewAlbum.setSelected(true);
		mTextViewAlbum.setFocusable(false);
		
		// Only `onProgressChanged` acts. The two tracking callbacks just return.
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if(mMediaPlayer == null) return;

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if(mMediaPlayer == null) return;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
				if(fromuser == true && mIsStopted == false) {
					if(mMediaPlayer == null) return;
					long duration = mMediaPlayer.getDuration();
					// The progress range is 0–1000 (see `setMax`), and duration is in
					// milliseconds. For example, duration 200000 and progress 250 give a seek to
					// 50000.
					long newposition = (duration * progress)/1000L;
					mMediaPlayer.seekTo((int) newposition);
				}
			}
		});
		mSeekBar.setMax(1000);

		// Clicking the seek bar behaves the same as the play/pause button.
		mSeekBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no underlying player yet, a click starts fresh playback, and only when the
				// list is non-empty.
				if(mMediaPlayer.isMediaPlayNull()) {

					if(MusicPlayListActivity.mMusicPlayList.size() > 0)
						play();
					return;
				}

				mMediaPlayer.playnPause();

				updateSeekBar();

				updatePausePlay();
			}
		});

		// Restores the saved repeat mode into the player and the icon before any click can change
		// it.
		mPlayRepeat = mSavePreference.getSheredPref(this.getApplicationContext(), "music_repeat");
		mMediaPlayer.setRepeat(mPlayRepeat);
		
		if(mPlayRepeat == 0) 
			mImageButtonAuto.setImageResource(R.drawable.music_player_icon_repeat_none);
		else if(mPlayRepeat == 1) 
			mImageButtonAuto.setImageResource(R.drawable.music_player_icon_repeat_one);
		else
			mImageButtonAuto.setImageResource(R.drawable.music_player_icon_repeat_all);

		mImageButtonAuto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mPlayRepeat == 2) mPlayRepeat = 0;
				else mPlayRepeat += 1;
				mMediaPlayer.setRepeat(mPlayRepeat);
				if(mPlayRepeat == 0) 	
					mImageButtonAuto.setImageResource(R.drawable.music_player_icon_repeat_none);
				else if(mPlayRepeat == 1) 
					mImageButtonAuto.setImageResource(R.drawable.music_player_icon_repeat_one);
				else
					mImageButtonAuto.setImageResource(R.drawable.music_player_icon_repeat_all);
				mSavePreference.setSheredPref(getApplicationContext(),"music_repeat",mPlayRepeat);
			}
		});

		mImageButtonPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Drops the pending progress update before the track changes. The list size check
				// keeps `prevPlay` from running on an empty list.
				handler.removeCallbacks(notification);
				
				if(MusicPlayListActivity.mMusicPlayList.size() > 0)
					mMediaPlayer.prevPlay();
			}
		});

		mImageButtonPlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mMediaPlayer.isMediaPlayNull()) {

					if(MusicPlayListActivity.mMusicPlayList.size() > 0)
						play();
					return;
				}

				mMediaPlayer.playnPause();

				updateSeekBar();

				updatePausePlay();
			}
		});

		mImageButtonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			
				handler.removeCallbacks(notification);
				
				if(MusicPlayListActivity.mMusicPlayList.size() > 0)
					mMediaPlayer.nextPlay(false, true);
					
			}
		});

		mImageButtonPlayList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before the screen launches so the `onPause` that follows keeps the music
				// playing.
				isPlayList = true;
				Intent mIntent = new Intent();
				mIntent.setComponent(new ComponentName(
						"net.pelbetro.ntobeplayer",
						"net.pelbetro.ntobeplayer.music.MusicPlayListActivity"));
				startActivityForResult(mIntent, REQUEST_MUSIC_PLAYLIST);
			}
		});
	}

	/**
	 * Clears both indices before `setPlayList` sets them for this resume.
	 */
	private void init() {
		lastPlayPosition = 0;
		updatePlayIdx = 0;
	}
	
	/**
	 * In explorer mode, adds the "file" extra as an entry and selects the last index, then starts
	 * its thumbnail load. An empty name leaves the list as it is. Otherwise thumbnail loading
	 * begins at the first entry not present at the last pause, if there is one.
	 */
	private void setPlayList() {
		Intent intent = getIntent();
		if(isExplorer) {
			String mFileName = intent.getStringExtra("file");
	
			if(mFileName.equals("")) return;
	
			File file = new File(mFileName);
			fileinfo = new FileInfo(file.getAbsolutePath(), file.getName(), file.lastModified(), this.getApplicationContext());
			MusicPlayListActivity.addPlayLists(fileinfo);
			// The last index of the list, or 0 when it is empty. It becomes both the load index
			// and the player's position.
			updatePlayIdx = MusicPlayListActivity.mMusicPlayList.size() == 0 ? 0 :MusicPlayListActivity.mMusicPlayList.size()-1;
			lastPlayPosition = updatePlayIdx;
			fis = new FileInfoSetter(fileinfo, mMusicPlayerHandler);
			fis.execute();
			mMediaPlayer.setCurPosition(lastPlayPosition);

		} else {	
			// load thumbnails starting after the entries known at the last pause
			updatePlayIdx = prevListSize;
			if(MusicPlayListActivity.mMusicPlayList.size() > updatePlayIdx) {
				fis = new FileInfoSetter(MusicPlayListActivity.mMusicPlayList.get(updatePlayIdx), mMusicPlayerHandler);
				fis.execute();
			}

		}
	}

	/**
	 * Replaces the cover view with one sized to the current list. Its art array starts as all
	 * nulls, and thumbnails fill it in as they load. The frame rate is switched to "set" while the
	 * initial track info is shown, then back to "normal".
	 */
	private void initFlowContent() {
		int size = MusicPlayListActivity.mMusicPlayList.size();

		Bitmap[] art = new Bitmap[size];

		mCoverSurfaceView = new CoverSurfaceView(this, this, size, art);
		mCoverSurfaceView.setZOrderOnTop(true);

		mGLSurfaceLayout.addView(mCoverSurfaceView);

		mCoverSurfaceView.updateTexture();

		mCoverSurfaceView.setFramerate("set");

		updateAlbumInfo(lastPlayPosition);

		mCoverSurfaceView.setFramerate("normal");
	}

	private Bitmap makeBitmap(int id) {
		return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),id),256,256,true);
	}

	private Bitmap makeBitmap(Bitmap bmp) {
		return Bitmap.createScaledBitmap(bmp,256,256,true);
	}

	/**
	 * Shows the `music_seekbar_play` background while audio plays and `music_seekbar_pause`
	 * otherwise.
	 */
	private void updatePausePlay() {
		if(mMediaPlayer.isPlaying()) 
			mImageButtonSeekPlay.setBackgroundResource(R.drawable.music_seekbar_play);
		else
			mImageButtonSeekPlay.setBackgroundResource(R.drawable.music_seekbar_pause);
	}

	/**
	 * An index past the list end clears all three fields. If the title, artist and album are all
	 * null or empty, the file name is shown as the track with blank artist and album. Otherwise
	 * the three tags are shown as they are.
	 */
	private void updateAlbumInfo(int idx) {
		if(MusicPlayListActivity.mMusicPlayList.size() > idx) {
			mCoverSurfaceView.updateRenderer(idx);

			// set title bar Track info
			String str_title = MusicPlayListActivity.mMusicPlayList.get(idx).getTitle();
			String str_artist = MusicPlayListActivity.mMusicPlayList.get(idx).getArtist();
			String str_album = MusicPlayListActivity.mMusicPlayList.get(idx).getAlbum();			
		
			
			if(!((str_title == null || str_title.isEmpty()) && 
				(str_artist == null || str_artist.isEmpty()) && 
				(str_album == null || str_album.isEmpty()))) {
				mTextViewTrack.setText(MusicPlayListActivity.mMusicPlayList.get(idx).getTitle());
				mTextViewArtist.setText(MusicPlayListActivity.mMusicPlayList.get(idx).getArtist());
				mTextViewAlbum.setText(MusicPlayListActivity.mMusicPlayList.get(idx).getAlbum());
			} else {
				mTextViewTrack.setText(MusicPlayListActivity.mMusicPlayList.get(idx).getFileName());
				mTextViewArtist.setText("");
				mTextViewAlbum.setText("");
			}
			
		} else {
			mTextViewTrack.setText("");
			mTextViewArtist.setText("");
			mTextViewAlbum.setText("");
		}
	}

	/**
	 * Shows the total length in whole seconds and schedules the first progress tick after 500 ms.
	 */
	private void updateSeekBar() {
		int duration = mMediaPlayer.getDuration();
		mTextViewTotalTime.setText(makeTimeString(duration/1000));
		handler.postDelayed(notification, 500);
	}

	/**
	 * music Play Progress Updater
	 *
	 */
	Runnable notification = new Runnable() {
		@Override
		public void run() {
			startPlayProgressUpdater();
		}
	};

	/**
	 * Re-posts itself only while playing, so the loop ends by itself on pause or stop. A zero
	 * duration skips the update to avoid dividing by zero. For example, position 30000 of 120000
	 * ms gives progress 250 and a time of 30 s.
	 */
	private void startPlayProgressUpdater() {
		if (mMediaPlayer.isPlaying()) {
			int position = mMediaPlayer.getCurrentPosition();
			int duration = mMediaPlayer.getDuration();
			if (duration != 0) {
				long pos =1000L * position / duration;
				mSeekBar.setProgress((int) pos);
				mTextViewCurTime.setText(makeTimeString(position/1000));
				
			}
			handler.postDelayed(notification, 500);
		}
	}

	/**
	 * make playing duration time 
	 * 
	 * @param secs duration in seconds
	 * @return the formatted duration
	 */
	private String makeTimeString(long secs) {
		StringBuilder formatBuilder = new StringBuilder();
		Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
		Object[] timeArgs = new Object[5];
		String durationformat = getResources().getString(
				secs < 3600 ? R.string.durationformatshort
						: R.string.durationformatlong);
		formatBuilder.setLength(0);
		timeArgs[0] = secs / 3600;
		timeArgs[1] = secs / 60;
		timeArgs[2] = (secs / 60) % 60;
		timeArgs[3] = secs;
		timeArgs[4] = secs % 60;
		return formatter.format(durationformat, timeArgs).toString();
	}


	@Override
	protected void onResume() {
		super.onResume();
		
		mCursorUtils.setCursorEnable(false);

		// The activity is built on the first resume, and rebuilt only in explorer mode or when the
		// playlist size changed since the last pause. Otherwise the current covers and playback
		// are kept.
		if(!isExplorer && mCoverSurfaceView != null && prevListSize == MusicPlayListActivity.mMusicPlayList.size())
		{
			return;
		}
		
		// `setPlayList` may set `lastPlayPosition`, so it has to run before `initFlowContent`
		// shows the info for that position.
		init();
		
		setPlayList();

		// Removes the old cover view so the layout holds only the one rebuilt for the current
		// list.
		if(mCoverSurfaceView != null)
			mGLSurfaceLayout.removeView(mCoverSurfaceView);

		initFlowContent();

		
		// `play` indexes the list, so an empty list only stops.
		if(MusicPlayListActivity.mMusicPlayList.size()>0) {
			play();
		}else if(MusicPlayListActivity.mMusicPlayList.size()==0 && mMediaPlayer != null) {
			stop();
		}
	}

	@Override
	protected void onPause() {

		// Playback stops when the activity leaves the screen, except for the single pause caused
		// by opening the playlist.
		if(!isPlayList)	mMediaPlayer.stop();
		else isPlayList = false;

		super.onPause();

		mCursorUtils.setCursorEnable(true);

		// These two values drive the rebuild check and the thumbnail start index on the next
		// `onResume`.
		lastPlayPosition = mCoverSurfaceView.getPosition();
		prevListSize = MusicPlayListActivity.mMusicPlayList.size();
		
		// The receiver is registered while paused, so stop-play broadcasts arrive while the
		// activity is in the background.
		registerReceiver(mReceiver, filter);

	}
	
	IntentFilter filter = new IntentFilter(MusicMediaPlayer.ACTION_MEDIAPLAYER_STOP_PLAY);
	
	/**
	 * Forwards the broadcast to `mMusicPlayerHandler`, whose stop-play case restarts playback only
	 * if something is playing.
	 */
	class MusicReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			mMusicPlayerHandler.sendEmptyMessage(WHAT_MUSICMEDIAPLAYER_STOP_PLAY);	
			nLog.e("sendboradcast ------------");
		}
	}
	MusicReceiver mReceiver = new MusicReceiver();
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The result code is ignored. Returning from the playlist with an empty list closes the
		// player.
		if(requestCode == REQUEST_MUSIC_PLAYLIST) {
			if(MusicPlayListActivity.mMusicPlayList.size() == 0)
				finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		MusicPlayListActivity.removeNotPlayList();
	}

	@Override
	public void renewCoverFlowContent() {

	}


	@Override
	public void changeCenterContentName() {
	}
}
