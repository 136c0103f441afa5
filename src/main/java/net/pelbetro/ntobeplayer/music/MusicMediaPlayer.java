/*
 * Drives one Android MediaPlayer through MusicPlayListActivity's static file list, keeping the
 * current index in the shared static MusicPlayListActivity.curPlayIdx rather than in this object.
 * play() resets the player, sets the data source for the current index and prepares it; the
 * prepared listener then starts playback. The completion listener calls nextPlay, which moves the
 * index according to the repeat mode and asks the callback to play again. In INNER_BGM mode with
 * an empty list, a bundled track loops instead and the index is set to -1, which nextPlay and
 * prevPlay treat as nothing to step through.
 */
package net.pelbetro.ntobeplayer.music;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import net.pelbetro.ntobeplayer.R;

public class MusicMediaPlayer{
	private static final String TAG = MusicMediaPlayer.class.getSimpleName();
	private static final boolean LOGD = false;
	
	MediaPlayer mMediaPlayer;

	public static final int PLAYLIST = 0;
	public static final int INNER_BGM = 1;
	
	public static final String ACTION_MEDIAPLAYER_STOP_PLAY = "net.pelbetro.ntobeplayer.music.playingremoved";
	public static final int WHAT_MUSICMEDIAPLAYER_STOP_PLAY = 0x00;

	/**
	 * True after stop() or a failed load; playnPause then restarts through the callback instead of
	 * resuming the player.
	 */
	private boolean mIsStoped;
	private Context mContext;
	
	

	private MusicMediaPlayerCallback mCallback;
	private int mPlayMode = PLAYLIST;
	private int mPlayRepeat = 2; //all:2, none:0, song:1
	
	private Handler mMusicPlayerActivityHandler;
	
	/**
	 * Restarts the current track when it receives WHAT_MUSICMEDIAPLAYER_STOP_PLAY; the no-argument
	 * Handler runs on the thread that created this object.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case WHAT_MUSICMEDIAPLAYER_STOP_PLAY:
					stop();
					play();
					break;
				default:
					break;
			}
		}
	};
	
	
	/**
	 * Both constructors reset the shared index to 0 and the repeat mode to none, whatever the
	 * earlier values were.
	 */
	public MusicMediaPlayer(Context context, MusicMediaPlayerCallback callback, int playmode) {
		MusicPlayListActivity.curPlayIdx  = 0;
		mPlayRepeat = 0;
		mContext = context;
		mCallback = callback;
		mPlayMode = playmode;
	}
	
	public MusicMediaPlayer(Context context, MusicMediaPlayerCallback callback, int playmode, Handler handler) {
		// Receives message 2 when the last track finishes with repeat off.
		mMusicPlayerActivityHandler = handler;
		MusicPlayListActivity.curPlayIdx  = 0;
		mPlayRepeat = 0;
		mContext = context;
		mCallback = callback;
		mPlayMode = playmode;
	}
	
	
	
	public boolean isMediaPlayNull(){
		return mMediaPlayer == null;
	}
	
	public void pause() {
		if (mMediaPlayer != null) mMediaPlayer.pause();
	}
	
	
	public int getDuration() {
		return (mMediaPlayer != null)? mMediaPlayer.getDuration() : 0;
	}
	
	
	public void setCurPosition(int position) {
		MusicPlayListActivity.curPlayIdx  = position;
	}
	
	
	public int getCurPosition() {
		return MusicPlayListActivity.curPlayIdx;
	}
	
	
	public void increaseCurPosition() {
		MusicPlayListActivity.curPlayIdx ++;
	}
	
	
	public void decreaseCurPosition() {
		MusicPlayListActivity.curPlayIdx --;
	}
	
	
	/**
	 * This method and seekTo need play() to have created the player first.
	 */
	public int getCurrentPosition() {
		return mMediaPlayer.getCurrentPosition();
	}
	
	
	public void seekTo(int ms) {
		mMediaPlayer.seekTo(ms);
	}
	
	
	public boolean isPlaying(){
		return (mMediaPlayer != null) ? mMediaPlayer.isPlaying(): false;
	}
	
	
	public void setRepeat(int isRepeat) {
		mPlayRepeat = isRepeat;
	}
	
	
	private void initPlayer() {
		mMediaPlayer.setOnCompletionListener(mCompleteListener);
		mMediaPlayer.setOnPreparedListener(mOnPrepareListener);
		mMediaPlayer.setOnBufferingUpdateListener(mBufferungUpdateListener);
	}
	
	
	public void play() {
		// stop() resets the player to the idle state, which setDataSource needs before a new file
		// can be set.
		stop();
			
		mIsStoped = false;
		
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
		}
		
		if (MusicPlayListActivity.curPlayIdx  < 0) {
			MusicPlayListActivity.curPlayIdx  = 0;
		}
		initPlayer();
		
		// An index at or past the end of the list loads nothing and leaves the player idle.
		int sizePlaylist = MusicPlayListActivity.mMusicPlayList.size();
		
		try {
			if (mPlayMode == INNER_BGM) {
				if (sizePlaylist == 0) {
					// create() returns a separate, already prepared player, so the listeners from
					// initPlayer do not apply to it. Looping keeps it playing, and index -1 marks
					// built-in music. The player it replaces is released first.
					mMediaPlayer.release();
					mMediaPlayer = MediaPlayer.create(mContext, R.raw.piano_bgm);
					MusicPlayListActivity.curPlayIdx  = -1;
					mMediaPlayer.setLooping(true);
					mMediaPlayer.start();
				}
				else if (MusicPlayListActivity.curPlayIdx  < sizePlaylist) {
					mMediaPlayer.setDataSource(MusicPlayListActivity.mMusicPlayList.get(MusicPlayListActivity.curPlayIdx).getAbsolutePath());
					mMediaPlayer.prepare();
				}
			}
			else {// PLAYLIST
				if (sizePlaylist > 0 && MusicPlayListActivity.curPlayIdx  < sizePlaylist) {
					mMediaPlayer.setDataSource(MusicPlayListActivity.mMusicPlayList.get(MusicPlayListActivity.curPlayIdx ).getAbsolutePath());
					mMediaPlayer.prepare();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Marks the player stopped so a later playnPause goes through the callback and
			// retries.
			mIsStoped = true;
		}
	}
	
	
	public void playnPause() {
		// The player must exist here.
		if(mMediaPlayer.isPlaying()){
			mMediaPlayer.pause();
		}
		else{
			if(mIsStoped){
				mCallback.play();
			}else{
				mIsStoped = false;
				mMediaPlayer.start();			
			}
		}
	}
	
	
	/**
	 * With song repeat (1), a natural completion leaves the index unchanged and replays the track,
	 * while a user skip advances and wraps to 0 at the end. Otherwise an index past the end wraps
	 * to 0; with repeat off and a natural completion, playback stops there. For example, with 3
	 * tracks at index 2, repeat 0 and isCompleted true, the index goes to 3, is reset to 0, and
	 * stop() runs.
	 */
	public void nextPlay(boolean isCompleted, boolean isFromUser) {
		if (MusicPlayListActivity.curPlayIdx  >= 0) {
		
			mIsStoped = false;
			MusicPlayListActivity.curPlayIdx  ++;
			
			if (mPlayRepeat == 1) {
				if (!isFromUser) MusicPlayListActivity.curPlayIdx  --;
				
				if (MusicPlayListActivity.curPlayIdx  == MusicPlayListActivity.mMusicPlayList.size()) MusicPlayListActivity.curPlayIdx  = 0;
				mCallback.play();
			}
			
			else if (MusicPlayListActivity.curPlayIdx  < MusicPlayListActivity.mMusicPlayList.size() ) mCallback.play();
			else {
				MusicPlayListActivity.curPlayIdx  = 0;
				if (mPlayRepeat == 0) { //no repeat
					
					if (isCompleted) {
						stop();
						if (mMusicPlayerActivityHandler != null) mMusicPlayerActivityHandler.sendEmptyMessage(2);
					}
					else mCallback.play();
				}
				else mCallback.play();
			}
		}
	}
	
	
	public void prevPlay() {
		if (MusicPlayListActivity.curPlayIdx  >= 0) {
			
			mIsStoped = false;
			// From index 0 it wraps to the last track, so with 3 tracks it moves to 2; an empty
			// list gives -1, and the callback then runs only when repeat is not 0.
			if (MusicPlayListActivity.curPlayIdx  > 0) {
				MusicPlayListActivity.curPlayIdx  --;
			} else {
				MusicPlayListActivity.curPlayIdx  = MusicPlayListActivity.mMusicPlayList.size() - 1;
			}
			
			if (mPlayRepeat == 1) {
				mCallback.play();
			} else if (MusicPlayListActivity.curPlayIdx  >= 0) {
				mCallback.play();
			} else if (mPlayRepeat != 0) {
				mCallback.play();
			}
		}
	}
	
	
	public void stop() {
		mIsStoped = true;
		if (mMediaPlayer != null) mMediaPlayer.reset();
		
		// Turns the built-in track's -1 back into a valid starting index.
		if (MusicPlayListActivity.curPlayIdx  < 0) MusicPlayListActivity.curPlayIdx  = 0;
	}
	
	
	private MediaPlayer.OnCompletionListener mCompleteListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			//next song play
			try {
				nextPlay(true, false);
			} catch (Exception e) {}
		}
	};
	
	
	private MediaPlayer.OnPreparedListener mOnPrepareListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mIsStoped = false;
			// play() does not call start() for playlist tracks; playback begins here once the
			// player reports it is prepared.
			mMediaPlayer.start();
		}
	};
	
	
	private MediaPlayer.OnBufferingUpdateListener mBufferungUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {

		}
	};
}
