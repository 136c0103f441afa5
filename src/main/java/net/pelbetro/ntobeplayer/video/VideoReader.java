/*
 * Plays one video with MediaPlayer on a SurfaceView, draws subtitles from SmiParser over it, and
 * keeps a per-file row of resume position and subtitle settings in a database table. Startup runs
 * in steps: onCreate reads the intent and waits for the surface, surfaceCreated posts
 * WHAT_VIDEO_PLAYER_INIT, setVideoPlayer builds the player, setVideoPlayerUrl picks a source and
 * prepares it, and onPrepared restores the saved row and either starts playback or asks about
 * resuming. Most steps pass through m_Handler messages on the main thread. The key handlers, the
 * dialogs and YouTubeMediaController share the player, the prepared flag and the settings fields.
 * Most exits run through onExit, which saves the position when given RESULT_OK and releases the
 * player, while completion applies the repeat mode.
 */
package net.pelbetro.ntobeplayer.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.pelbetro.ntobeplayer.R;
import net.pelbetro.ntobeplayer.utils.CursorUtils;
import net.pelbetro.ntobeplayer.utils.SmiParser;
import net.pelbetro.ntobeplayer.utils.nLog;

/**
 * The activity is itself the player's prepared and error listener, so setVideoPlayer registers it
 * for both; every other player callback is an anonymous listener set up in that method.
 */
public class VideoReader extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    protected static final int TIME_DURATION = 1;
    protected static final int TIME_CURRENT = 2;
    protected static final int STATUS_PLAY_NOTHING = 1;
    protected static final int STATUS_PLAY_PREVIEW = 2;
    protected static final int STATUS_PLAY_FULL = 3;

    /**
     * Message.what codes handled by m_Handler. Each value in this group differs from the others,
     * including the small ones 0 to 3, so the one switch can tell them apart; a clash would send a
     * message to the wrong case.
     */
    protected static final int WHAT_VIDEO_PLAYER_INIT = 6;
    private static final int WHAT_VIDEO_PREPARE = 7;

    private static final int WHAT_WORKING_DIALOG_SHOW = 4;
    private static final int WHAT_WORKING_DIALOG_HIDE = 5;
    protected static final int WHAT_RESET_EXIT_TIMER = 8;
    protected static final int WHAT_SET_ASPECT_RATIO = 9;
    public static final int WHAT_SHOW_TEXT_TITLE = 10;
    private static final int WHAT_HIDE_TEXT_TITLE = 2;
    private static final int WHAT_HIDE_TEXT_SYNC = 1;
    public static final int WHAT_UPDATE_SUBTITLE = 0;

    private static final int WHAT_CANCEL_SEEKDIALOG = 3;

    protected static final int WHAT_SET_SUBTITLE_ENCODING = 11;
    protected static final int WHAT_SET_SUBTITLE_LANG = 12;
    protected static final int WHAT_UPDATE_AUDIO = 13;
    /**
     * Preferences key for the aspect ratio row index 0 to 4. It is written by
     * WHAT_SET_ASPECT_RATIO and by onCreate from the intent, and read in onPrepared.
     */
    private static final String KEY_ASPECT_RATIO = "aspect_ratio";
    private final String TAG = "VideoReader";
    protected MediaPlayer m_MediaPlayer;
    protected YouTubeMediaController m_PlayerController;
    private SurfaceView m_SurfaceViewScreen;
    private SurfaceHolder m_SurfaceHolder;
    private String m_szVideoURL;
    protected boolean m_bPrepared;
    protected int m_nCurrentBuffering;
    protected String m_szAlternateURL;
    /**
     * Resume position in milliseconds. onPrepared loads it from the file's database row, the
     * resume dialog seeks to it, and onExit overwrites it with the live position before storing
     * it.
     */
    protected int m_nSeek;
    private View mLinearLayoutVideoList;
    private ArrayList<String> mVideoList;
    private String mFileName;
    /**
     * Position of mFileName in mVideoList, or -1 when no list came with the intent or the path is
     * not in it, since indexOf gives -1. Every next, previous and repeat-all branch checks for -1
     * first, so without a list those actions only show a message or exit.
     */
    private int mVideoListIndex;

    private String TABLE_NAME;
    private IDBOpenHelper mDBHelper;
    private TextView mTextViewDuration;
    protected int m_nVideoWidth;
    protected int m_nVideoHeight;
    protected boolean m_bBuffering;
    protected long m_lPreviewPosition;
    private TextView mTextViewTitle;
    private TextView mTextViewCount;

    CursorUtils mCursorUtils;
    private TextView mTextViewSubTitle;
    private TextView mTextViewSync;
    /**
     * Bottom padding of the subtitle view in pixels. Keys 3 and 6 change it in steps of 10, and
     * the other three sides stay at 10.
     */
    private int mSubTitlePadding = 10;
    private SmiParser mSmiParser;
    /**
     * Set from the show_name extra. When false, both showVideoTitle overloads do nothing, so the
     * title and counter stay hidden.
     */
    private boolean mIsShowNameOption = false;

    /**
     * True from the first Back or Delete press until either the second press or the
     * WHAT_RESET_EXIT_TIMER message 2000 ms later.
     */
    private boolean mRequestExit = false;
    private Toast mToast;
    protected ProgressDialog mProgressDialog;
    AlertDialog mAlertDialog;
    /**
     * Set in onCreateDialog and cleared by the dialog paths. While it is true, subtitle updates
     * and the sync keys are ignored and onPause does not exit.
     */
    private boolean mIsShowDialog;
    protected int mBufferingPercentage;
    protected boolean mPaused;
    /**
     * Subtitle offset in milliseconds, added to the player position before the caption lookup.
     * Keys 1 and 2 move it by 100.
     */
    protected int mSyncTime = 0;
    /**
     * Set at the start of onExit so that the onPause triggered by finish() does not call onExit a
     * second time.
     */
    private boolean mIsExit = false;
    private SharedPreferences mPrefs;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Created lazily from mPrefs on the first write and then reused. Every write is followed by
     * commit(), so the value is stored at once.
     */
    protected SharedPreferences.Editor mEditor = null;
    private Context mContext;
    protected Dialog mDialog;
    /**
     * Created with the no-argument Handler constructor while the activity is built, so it binds to
     * the main thread's looper and every case below runs on the UI thread. SmiParser is also given
     * this handler.
     */
    final Handler m_Handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted from surfaceCreated. The player is built only once the surface exists,
                // because setVideoPlayer hands m_SurfaceHolder to setDisplay; the first source is
                // loaded right after.
                case WHAT_VIDEO_PLAYER_INIT:
                    setVideoPlayer();
                    setVideoPlayerUrl();
                    break;

                // run() is called directly rather than start(), so this body executes on the
                // handler's thread before the break. A failure in setDataSource or prepareAsync is
                // handled as a player error.
                case WHAT_VIDEO_PREPARE:
            	    new Thread() {
            	        public void run() {
            	            super.run();
            	            if (m_MediaPlayer.isPlaying()) {
                                m_MediaPlayer.stop();
            	            }
            	            m_MediaPlayer.reset();

                            try {
                                // The caller sets mFileName before posting this message, so the
                                // player loads whichever list entry is current when the 500 ms
                                // delay ends.
                                m_MediaPlayer.setDataSource(mFileName);
	                            m_MediaPlayer.prepareAsync();
                            } catch (Exception e) {
                                e.printStackTrace();
                                onError(m_MediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                            }
            	        };
            	    }.run();
            	    break;

                // Shows the working dialog built by getDialogWorking. It is posted from onCreate
                // and from setVideoPlayerUrl for local files, so it stays up until onPrepared
                // dismisses it.
                case WHAT_WORKING_DIALOG_SHOW:
                    mDialog.show();
                    break;

            	// Used on completion and on error. It dismisses the working dialog and the
            	// AlertDialog created last, because every onCreateDialog case stores its dialog in
            	// mAlertDialog.
            	case WHAT_WORKING_DIALOG_HIDE:
                    mDialog.dismiss();
                    if (mAlertDialog != null) {
            	    mAlertDialog.dismiss();
            	    }
            	    break;

            	// Arrives 2000 ms after the first Back or Delete press. After it, the next press
            	// asks again instead of exiting.
            	case WHAT_RESET_EXIT_TIMER:
            	    mRequestExit = false;
            	    break;

            	// Applies mAspectRatio to the player and also stores it in preferences. Ratios
            	// previewed in the picker are therefore saved too, and the dismiss listener posts
            	// this message again to restore and store the original.
            	case WHAT_SET_ASPECT_RATIO:
            		setAspectratio(m_MediaPlayer, mAspectRatio);
            		if (mEditor == null) {
            		    mEditor = mPrefs.edit();
            		}
            		mEditor.putInt(KEY_ASPECT_RATIO,mAspectRatio);
            		mEditor.commit();
            		break;

            	// Shows again the title and counter text that were already set, and restarts their
            	// 3000 ms hide timer.
            	case WHAT_SHOW_TEXT_TITLE:
            	    showVideoTitle();
            	    break;

            	case WHAT_HIDE_TEXT_TITLE :
            	    mTextViewTitle.setVisibility(View.INVISIBLE);
            	    mTextViewCount.setVisibility(View.INVISIBLE);
            	    break;

            	// Clears the sync label 2000 ms after the last sync key press.
            	case WHAT_HIDE_TEXT_SYNC :
                    mTextViewSync.setText("");
                    break;

            	// The player position plus the user's sync offset selects the caption. For
            	// example, at 12000 ms with a sync of -300 the parser is asked for 11700. An
            	// "&nbsp;" caption clears the line. Updates are skipped while a dialog is open,
            	// because onCreateDialog blanks the text.
            	case WHAT_UPDATE_SUBTITLE :
            	    if ((m_MediaPlayer !=null) && (mSmiParser != null) && (mIsShowDialog == false)) {
                        int nTime = mMediaPlayerControl.getCurrentPosition();
                        String subTitle = mSmiParser.getText(nTime + mSyncTime);
                        if (subTitle.equals("&nbsp;")) {
                            subTitle = "";
                        }
                        mTextViewSubTitle.setText(subTitle);
            	    }
            	    break;

            	// Fires 10000 ms after the resume dialog is built if there is no answer. The
            	// dialog goes away and playback starts from the current position, which after a
            	// fresh prepare is the beginning. For example, with a saved position of 95000 ms
            	// and no answer, the video starts at 0.
            	case WHAT_CANCEL_SEEKDIALOG :
                    if (mAlertDialog !=null) {
            		mAlertDialog.dismiss();
            	    }
            	    m_MediaPlayer.start();
            	    mIsShowDialog = false;
            	    break;

            	// Posted when the encoding picker closes. It saves the settings under mFileName
            	// with the insert-or-update pattern, then builds a new parser with the chosen
            	// encoding index; the previous parser was already stopped when the picker opened.
            	case WHAT_SET_SUBTITLE_ENCODING:
            		if(getData(mFileName) == null) {
            			addData(mFileName, m_nSeek,mSubtitleEncIndex,mSubtitleLangIndex);
            		}
            		else {
            			setData(mFileName, m_nSeek,mSubtitleEncIndex,mSubtitleLangIndex );
            		}

                    mSmiParser = new SmiParser(mFileName, m_Handler, getResources().getConfiguration().locale.getCountry(),mSubtitleEncIndex,mSubtitleLangIndex);
                    if (mSmiParser != null) {
                    	mSmiParser.start();
                    }

            	    break;

            	// Posted when the language picker closes. It saves the settings the same way, then
            	// keeps the current parser and only switches its language before starting it
            	// again.
            	case WHAT_SET_SUBTITLE_LANG:
                	if(getData(mFileName) == null) {
            			addData(mFileName, m_nSeek,mSubtitleEncIndex,mSubtitleLangIndex);
            		}
            		else {
            			setData(mFileName, m_nSeek,mSubtitleEncIndex,mSubtitleLangIndex );
            		}
            		if (mSmiParser != null) {
	            		mSmiParser.ChangeLanguage(mSubtitleLangIndex);
	            		mSmiParser.start();
            		}
            		break;

            	// Posted only when the audio picker closes, so the player receives the committed
            	// track index and never the highlighted one.
            	case WHAT_UPDATE_AUDIO:
            		setAudioTrack(m_MediaPlayer,mAudioIndex);
            		break;
            }
        }
    };

    /**
     * Key releases are handled in two passes, first by key code and then by hardware scan code, so
     * one key can act in both. Only the Back and Delete branch returns early; every other path
     * ends in super.onKeyUp. A double press of Back or Delete within 2000 ms exits: presses at 0
     * ms and 1500 ms exit, while presses at 0 ms and 2500 ms only show the toast twice.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // fall through
            case KeyEvent.KEYCODE_DEL:
                // 리스트 화면이면 끈다.
                if (mLinearLayoutVideoList.getVisibility() == View.VISIBLE) {
                    // Hiding the list uses up the press without arming the exit flag, so leaving
                    // the list never counts toward the double press.
                    mLinearLayoutVideoList.setVisibility(View.GONE);
                    return handled;
                }

                if (mRequestExit) {
                    if (mToast != null) {
                        mToast.cancel();
                    }

                    mRequestExit = false;
                    // RESULT_OK is nonzero, so onExit stores the current position before it
                    // releases the player.
                    onExit(RESULT_OK);
                    return handled;
                }

                mRequestExit = true;
                mToast = Toast.makeText(mContext, R.string.exit_toast_message, Toast.LENGTH_SHORT);
                mToast.show();

                // 2초 안에 다시 누르지 않으면 종료 요청을 취소한다.
                m_Handler.sendEmptyMessageDelayed(WHAT_RESET_EXIT_TIMER, 2000);
                return handled;

            case KeyEvent.KEYCODE_2:
                // 자막 주기 앞으로  100ms
                if (mSmiParser != null && mSmiParser.isExist() && !mIsShowDialog) {
                    m_Handler.removeMessages(WHAT_HIDE_TEXT_SYNC);
                    mSyncTime += 100;
                    mTextViewSync.setText("Sync : " + (mSyncTime / 1000f) + " Seconds.");
                    // 2초 후 싱크 메세지를 지운다.
                    m_Handler.sendEmptyMessageDelayed(WHAT_HIDE_TEXT_SYNC, 2000);
                }
                break;

            case KeyEvent.KEYCODE_1:
                // 자막 주기 뒤로  100ms
                if (mSmiParser != null && mSmiParser.isExist() && !mIsShowDialog) {
                    // Mirror of key 2: each press lowers the offset by 100 ms. Two presses from 0
                    // show "Sync : -0.2 Seconds." and captions are looked up 200 ms before the
                    // player position.
                    m_Handler.removeMessages(WHAT_HIDE_TEXT_SYNC);
                    mSyncTime -= 100;
                    mTextViewSync.setText("Sync : " + (mSyncTime / 1000f) + " Seconds.");
                    m_Handler.sendEmptyMessageDelayed(WHAT_HIDE_TEXT_SYNC, 2000);
                }
                break;

            //자막 UP
            case KeyEvent.KEYCODE_3:
                // Each press adds 10 px of bottom padding; from the starting 10, two presses give
                // 30.
                mSubTitlePadding += 10;
                mTextViewSubTitle.setPadding(10, 10, 10, mSubTitlePadding);
                break;

            //자막 DOWN
            case KeyEvent.KEYCODE_6:
                // Each press removes 10 px of bottom padding, undoing one press of key 3.
                mSubTitlePadding -= 10;
                mTextViewSubTitle.setPadding(10, 10, 10, mSubTitlePadding);
                break;
        }

        // Scan codes are checked after the key code switch for every key that reached this point.
        switch (event.getScanCode()) {
            // 리스트 화면이면 끄고, 아니면 종료
            case 128:
                // Same list rule as Back, but no second press is needed: when the list is hidden,
                // this exits at once and saves the position.
                if (mLinearLayoutVideoList.getVisibility() == View.VISIBLE) {
                    mLinearLayoutVideoList.setVisibility(View.GONE);
                } else {
                    onExit(RESULT_OK);
                }
                break;

            // 재생 버튼
            case 191: {
                // Toggles by calling the player directly. The parser thread is stopped on pause
                // and started again on resume, so subtitle updates follow playback.
                if (mMediaPlayerControl.isPlaying()) {
                    // 재생중일때
                    if (m_MediaPlayer != null) {
                        m_MediaPlayer.pause();
                    }
                    m_PlayerController.show(0);
                    if (mSmiParser != null) {
                        mSmiParser.quit();
                    }
                } else {
                    // 일시정지일때
                    if (m_MediaPlayer != null) {
                        m_MediaPlayer.start();
                    }
                    m_PlayerController.show();
                    m_Handler.sendEmptyMessage(WHAT_SHOW_TEXT_TITLE);
                    if (mSmiParser != null) {
                        mSmiParser.start();
                    }
                }
            }
            break;

            // 다음동영상
            case 193: {
                // Moves forward only when a list exists and a later entry remains. With a list of
                // 3 at index 2, it shows the last-video message instead. setVideoPlayerUrl then
                // shows the title with the new counter and schedules the prepare.
                if (mVideoListIndex >= 0 && (mVideoListIndex + 1) < mVideoList.size()) {
                    mFileName = mVideoList.get(++mVideoListIndex);
                    setVideoPlayerUrl();
                } else {
                    showVideoTitle(getString(R.string.itslastvideo), "");
                }
            }
            break;

            // 이전동영상
            case 190: {
                // Moves back only while the index is above 0. At index 0, or with no list, it
                // shows the first-video message.
                if (mVideoListIndex >= 0 && (mVideoListIndex - 1) >= 0) {
                    mFileName = mVideoList.get(--mVideoListIndex);
                    setVideoPlayerUrl();
                } else {
                    showVideoTitle(getString(R.string.itsfirstvideo), "");
                }
            }
            break;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Leaving the activity counts as exiting. The cursor is enabled again and the resume-dialog
     * timer is dropped. Unless a dialog is up or onExit has already run, the position is then
     * saved through onExit. The result set here is replaced inside onExit, which calls setResult
     * with RESULT_OK.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mCursorUtils.setCursorEnable(true);
        m_Handler.removeMessages(WHAT_CANCEL_SEEKDIALOG);

        if (mIsShowDialog || mIsExit) return;
        Intent intent = getIntent();
        intent.putExtra("ExitProgram", 0);
        setResult(RESULT_CANCELED, intent);
        onExit(RESULT_OK);
    }

    /**
     * Hides the cursor again on return; onPause turns it back on.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mCursorUtils.setCursorEnable(false);
    }

    /**
     * Releases the player if onExit has not already done so, and unregisters the receiver
     * registered in onCreate. The two calls form a pair, so the receiver has to stay registered
     * until here.
     */
    @Override
    protected void onDestroy() {
        if (m_MediaPlayer != null) {
            m_MediaPlayer.release();
            m_MediaPlayer = null;
        }
        unregisterReceiver(mBroadcastReceiver);

        super.onDestroy();
    }

    /**
     * One database row for a file: the resume position in milliseconds and the subtitle encoding
     * and language indexes, filled by getData from columns data1 to data3.
     */
    public class UserData {
        int position;
        int encoding;
        int language;
    }

    /**
     * One entry of the audio track list built by getAudioTrack. index is the entry's position in
     * the list, and the other fields come from the reply parcel in the order they are read.
     */
    public class AudioTrack {
        int index;
        String name;
        int format;
        int samplerate;
        int channel;
    }

    public VideoReader() {
    }

    /**
     * Inserts a row keyed by path in column data0, with position, encoding and language in data1
     * to data3, and returns the new row id as text. Callers insert only after getData returned
     * null, so each file is meant to have one row.
     */
    public String addData(String path, int position, int encoding, int language) {
        nLog.e("", "//\\ addData " +path);

        ContentValues values = new ContentValues();
        values.put("data0", path);
        values.put("data1", position);
        values.put("data2", encoding);
        values.put("data3", language);

        Long id = mDBHelper.myDataBase.insert(TABLE_NAME, null, values);
        return id.toString();
    }

    public void deleteData(String dataName) {
        mDBHelper.myDataBase.delete(TABLE_NAME, "data0" + "=?", new String[]{dataName});
    }

    /**
     * Looks the file up with LIKE, so % and _ in the name act as wildcards. Matches are sorted by
     * path in descending order, at most 10 are fetched, and only the first is read. Returns null
     * when the query throws, when no cursor comes back or when nothing matches; callers use that
     * null to choose between addData and setData.
     */
    public UserData getData(String name) {
        String[] columns={"data0", "data1","data2","data3"};
        String selection = "data0" + " like ?";
        UserData udata = new UserData();

        Cursor cur = null;
        try {
            cur = mDBHelper.myDataBase.query(TABLE_NAME, columns, selection,new String[]{name}, null, null, "data0 DESC", "10");
        } catch (Exception e) {
            return null;
        }
        if (cur == null) {
          udata = null;
        }
        else {
            if (cur.getCount() == 0) {
                cur.close();
                udata = null;
            }
            else {
                cur.moveToFirst();
                nLog.e("", "//\\ getString " + cur.getColumnIndex("data1"));

                udata.position = cur.getInt(cur.getColumnIndex("data1"));
                udata.encoding = cur.getInt(cur.getColumnIndex("data2"));
                udata.language = cur.getInt(cur.getColumnIndex("data3"));
                cur.close();
            }
        }

        return udata;
    }

    /**
     * Updates the position and subtitle settings of rows whose path equals dataName exactly.
     * Failures are printed and otherwise ignored, so a failed update leaves the old values in
     * place.
     */
    public void setData(String dataName, int position, int encoding, int language) {
        nLog.e("", "//\\ setData " + dataName);

        ContentValues values = new ContentValues();
        values.put("data1", position);
        values.put("data2", encoding);
        values.put("data3", language);

        String[] where = new String[]{dataName};
        try {
            mDBHelper.myDataBase.update(TABLE_NAME, values, "data0" + "=?", where);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Single exit path for the activity. A nonzero param, such as RESULT_OK, stores the current
     * position and subtitle settings first. RESULT_CANCELED, which is 0, skips that, so exits on
     * error, unmount or completion keep whatever was saved before. The player is then stopped,
     * reset and released, the database is closed, and param becomes the activity result.
     */
    public void onExit(int param) {
        nLog.e("", "//\\ onExit()");

        // Set before anything else so that the onPause following finish() returns early.
        mIsExit = true;
        if (m_MediaPlayer != null) {
            if (param != 0) {
                m_nSeek = m_MediaPlayer.getCurrentPosition();
                nLog.e("", "//\\ save position ");
                if (getData(mFileName) == null) {
                    addData(mFileName, m_nSeek, mSubtitleEncIndex, mSubtitleLangIndex);
                } else {
                    setData(mFileName, m_nSeek, mSubtitleEncIndex, mSubtitleLangIndex);
                }
                nLog.e("", "//\\ getCurrentPosition() " + m_nSeek);
            }

            try {
                m_MediaPlayer.stop();
            } catch (IllegalStateException e) {
                // Not stoppable while preparing or after an error; reset works in any state.
            }
            m_MediaPlayer.reset();

            m_MediaPlayer.release();
            m_MediaPlayer = null;
        }

        if (mDBHelper != null) {
            mDBHelper.close();
        }

        Intent intent = getIntent();
        intent.putExtra("ExitProgram", 0);
        setResult(param, intent);
        finish();
    }

    /**
     * Sets up everything except the player, which waits for the surface. mContext is assigned
     * before getDialogWorking because that method builds the dialog with it. The working dialog is
     * posted rather than shown directly, so it appears once the handler runs after onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCursorUtils = new CursorUtils(getApplicationContext());
        mCursorUtils.setCursorEnable(false);

        setContentView(R.layout.video_fullscreen);
        setTheme(android.R.style.Theme_Holo);

        Intent intent = getIntent();
        // The preferences file is named after this class's package; onCreate and the aspect ratio
        // handler both write to it through mEditor.
        mPrefs = getSharedPreferences(VideoReader.class.getPackage().getName() , Activity.MODE_PRIVATE);
        mContext = this;
        mDialog = getDialogWorking();
        Log.e("VideoReader",  "//\\ onCreate VideoReader");
        m_Handler.sendEmptyMessage(WHAT_WORKING_DIALOG_SHOW);

	    // An unmount of external storage ends playback without saving the position, because onExit
	    // gets RESULT_CANCELED. A mount event does nothing.
	    mBroadcastReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
		            // SD카드가 다시 연결되었을때
		        }
		        if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
		            // SD카드 연결이 끊어졌을때
		            Toast.makeText(mContext, R.string.video_media_unmounted, Toast.LENGTH_SHORT).show();
		            onExit(RESULT_CANCELED);
		        }
		    }
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media mount broadcasts carry a file: data URI, so the filter needs this scheme or it
		// would never match them.
		filter.addDataScheme("file");
		registerReceiver(mBroadcastReceiver, filter);

        mDBHelper = new IDBOpenHelper(this);
        mDBHelper.openDataBase();
        TABLE_NAME = "sample_hls_db";

        // Intent extras: path is the file to play, show_name turns on the title overlay, and
        // filelist is the optional playlist for next, previous and repeat-all. When the intent has
        // a data URI, that URI is played instead of path.
        mFileName = intent.getStringExtra("path");
        mIsShowNameOption = intent.getBooleanExtra("show_name", false);
        mVideoList = intent.getStringArrayListExtra("filelist");
        if (mVideoList != null) {
            mVideoListIndex = mVideoList.indexOf(mFileName);
        } else {
            mVideoListIndex = -1;
        }

        // 인텐트로 받은 화면비율이 있으면 저장
        int aspectratio = intent.getIntExtra("aspectratio", -1);
        // Only values 0 to 4 are stored, matching the five rows of the aspect ratio picker. The
        // default -1, or any other value, leaves the saved preference unchanged.
        if (aspectratio>= 0 && aspectratio <= 4) {
            if(mEditor == null) {
                mEditor = mPrefs.edit();
            }
            mEditor.putInt(KEY_ASPECT_RATIO,aspectratio);
            mEditor.commit();
        }

        final Uri data = intent.getData();
        if (data != null) {
            m_szVideoURL = data.toString();
        }

        nLog.e("", "//\\ " +mFileName);

        m_SurfaceViewScreen = (SurfaceView) findViewById(R.id.screenView);
        mTextViewSubTitle = (TextView) findViewById(R.id.fullscreen_subtitle);
        m_SurfaceHolder = m_SurfaceViewScreen.getHolder();
        mLinearLayoutVideoList = findViewById(R.id.fullscreen_videolist);
        mTextViewDuration = (TextView) findViewById(R.id.videoDuration);
        mTextViewTitle = (TextView) findViewById(R.id.videoTitle);
        mTextViewCount = (TextView) findViewById(R.id.videoCount);
        mTextViewSync = (TextView)findViewById(R.id.fullscreen_sync);
        // 싱크 표시 글씨 크기
        mTextViewSync.setTextSize(20);
        // The player is created from surfaceCreated and not here, so nothing may touch
        // m_MediaPlayer before that message is handled.
        m_SurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                m_Handler.sendEmptyMessage(WHAT_VIDEO_PLAYER_INIT);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                    int height) {
            }
        });

        m_PlayerController = new YouTubeMediaController(this);
        // The controller's next and previous buttons follow the same index rules as scan codes 193
        // and 190 in onKeyUp.
        m_PlayerController.setPrevNextListeners(new View.OnClickListener() {
            public void onClick(View v) {
                if (mVideoListIndex >= 0 && (mVideoListIndex + 1) < mVideoList.size()) {
                    mFileName = mVideoList.get(++mVideoListIndex);
                    setVideoPlayerUrl();
                } else {
                    showVideoTitle(getString(R.string.itslastvideo), "");
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoListIndex >= 0 && (mVideoListIndex - 1) >= 0) {
                    mFileName = mVideoList.get(--mVideoListIndex);
                    setVideoPlayerUrl();
                } else {
                    showVideoTitle(getString(R.string.itsfirstvideo), "");
                }
            }
        });

        m_SurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * The working dialog consumes every key it receives. Back exits with RESULT_CANCELED, so
     * cancelling while loading stores no position.
     */
    private Dialog getDialogWorking() {
        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_working);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    onExit(RESULT_CANCELED);
                }
                return true;
            }
        });
        return dialog;
    }

    /**
     * Builds dialogs for showDialog. Every dialog sets mIsShowDialog and blanks the subtitle,
     * which WHAT_UPDATE_SUBTITLE then leaves alone. Each dialog built is also stored in
     * mAlertDialog, which the handler and the show listeners use. Unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        mIsShowDialog = true;
        mTextViewSubTitle.setText("");

        switch (id) {
            // Offered from onPrepared when the saved position is over 60000 ms. It cannot be
            // cancelled with Back, so playback starts through Yes, No or the 10000 ms timer below.
            // Yes seeks to m_nSeek, for example 95000 ms, before starting, and No starts from the
            // beginning. Both remove the pending timer.
            case DIALOG_PREV_POS_REPLAY: {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder.setTitle(R.string.play_before_played);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (m_bPrepared) {
                            m_MediaPlayer.seekTo(m_nSeek);
                            m_MediaPlayer.start();
                            m_Handler.removeMessages(WHAT_CANCEL_SEEKDIALOG);
                            mIsShowDialog = false;
                        }
                    }
                });

                alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (m_bPrepared) {
                            m_MediaPlayer.start();
                            m_Handler.removeMessages(WHAT_CANCEL_SEEKDIALOG);
                            mIsShowDialog = false;
                        }
                    }
                });

                mAlertDialog = alertDialogBuilder.create();
                // 타이머
                m_Handler.sendEmptyMessageDelayed(WHAT_CANCEL_SEEKDIALOG, 10000);
                break;
            }

            // onItemSelected keeps mUserSetting on the highlighted row, and a click, by key or
            // touch, sets it to the clicked row. The five rows map to 0 to 4 in the order of items.
            case DIALOG_SETTING: {
                mUserSetting = 0;
                CharSequence[] items = {
                    getString(R.string.setting_aspect_ratio),
                    getString(R.string.setting_audio_track),
                    getString(R.string.setting_subtitle_encoding),
                    getString(R.string.setting_subtitle_lang),
                    getString(R.string.setting_repeat)
                };

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder.setTitle(R.string.user_setting);
                alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mUserSetting = which;
                        dialog.dismiss();
                        // Sub-dialogs open only with a prepared player. Each of them comes back to
                        // this menu when dismissed, which loops until this menu itself is closed.
                        if (m_bPrepared) {
                            if (mUserSetting == 0) {
                                //"ASPECT RATIO"
                                showDialog(DIALOG_ASPECT_RATIO);
                            } else if (mUserSetting == 1) {
                                //"AUDIO TRACK"
                                showDialog(DIALOG_AUDIO_TRACK);
                            } else if (mUserSetting == 2) {
                                //"SUBTITLE ENCODING"
                                showDialog(DIALOG_SUBTITLE_ENCODING);

                            } else if (mUserSetting == 3) {
                                //"SUBTITLE LANG"
                                showDialog(DIALOG_SUBTITLE_LANG);
                            } else if (mUserSetting == 4) {
                            	showDialog(DIALOG_REPEAT);
                            }
                        }
                    }
                });

                mAlertDialog = alertDialogBuilder.create();
                ListView listview = mAlertDialog.getListView();
                listview.setSelection(mUserSetting);
                listview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        mUserSetting = position;
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
                mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mIsShowDialog = false;
                    }
                });
                break;
            }

            // Same temp and live pattern as the pickers below, but only mRepeat changes and
            // nothing is sent to the player. The completion listener reads mRepeat when the video
            // ends.
            case DIALOG_REPEAT: {
            	mTempRepeat = mRepeat;
            	CharSequence[] items = {
            			getString(R.string.repeat_none),
            			getString(R.string.repeat_one),
            			getString(R.string.repeat_all)
            	};

            	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder.setTitle(R.string.select_repeat);
                alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	mRepeat = which;
                    	mTempRepeat = mRepeat;
                    	dialog.dismiss();
                    }
                });

                mAlertDialog = alertDialogBuilder.create();
                ListView listview = mAlertDialog.getListView();
                listview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    	mRepeat = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

                mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        mAlertDialog.getListView().setSelection(mRepeat);
                    }
                });

                mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mTempRepeat != mRepeat) {
                            mRepeat = mTempRepeat;
                        }

                        if (m_bPrepared) {
                            showDialog(DIALOG_SETTING);
                        }
                    }
                });

            	break;
            }

            // All the picker dialogs below follow one pattern. The temp field holds the value from
            // when the dialog opened. Moving the highlight changes the live field, and clicking a
            // row sets the live field to that row and copies it into temp to commit it. On
            // dismiss, a differing temp is restored, so backing out reverts the change. For
            // example, opening with ratio 0 and highlighting row 2 previews ratio 2. Back then
            // restores 0, while a click keeps 2.
            case DIALOG_ASPECT_RATIO: {
                mTempAspectRatio = mAspectRatio;
                CharSequence[] items = {
                    getString(R.string.full),
                    getString(R.string.ratio_4_3),
                    getString(R.string.ratio_16_9),
                    getString(R.string.wide),
                    getString(R.string.source)
                };

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder.setTitle(R.string.select_aspect_ratio);
                alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mAspectRatio = which;
                        m_Handler.sendEmptyMessage(WHAT_SET_ASPECT_RATIO);
                        mTempAspectRatio = mAspectRatio;
                        dialog.dismiss();
                    }
                });

                mAlertDialog = alertDialogBuilder.create();
                ListView listview = mAlertDialog.getListView();
                listview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        mAspectRatio = position;

                        // Previews are debounced. Each highlight move drops the pending message
                        // and posts a new one 500 ms later, so moving quickly from 0 to 1 to 2
                        // applies only ratio 2, 500 ms after the last move.
                        if (m_bPrepared) {
                            m_Handler.removeMessages(WHAT_SET_ASPECT_RATIO);
                            m_Handler.sendEmptyMessageDelayed(WHAT_SET_ASPECT_RATIO, 500);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

                mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        mAlertDialog.getListView().setSelection(mAspectRatio);
                    }
                });

                mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (m_bPrepared) {
                            if (mTempAspectRatio != mAspectRatio) {
                                mAspectRatio = mTempAspectRatio;
                                m_Handler.removeMessages(WHAT_SET_ASPECT_RATIO);
                                m_Handler.sendEmptyMessageDelayed(WHAT_SET_ASPECT_RATIO, 500);
                            }
                            showDialog(DIALOG_SETTING);
                        }
                    }
                });

                break;
            }

            case DIALOG_AUDIO_TRACK: {
                // The track list is read from the player each time this dialog is built. When the
                // player reports no tracks, a single "Default" row is offered. Any pending track
                // change is dropped first.
                mTempAudioIndex = mAudioIndex;
                m_Handler.removeMessages(WHAT_UPDATE_AUDIO);
                CharSequence[] items;
                ArrayList<AudioTrack> audiotrack = getAudioTrack(m_MediaPlayer);

                if (audiotrack != null) {
                    int numoflang = audiotrack.size();
                    items = new CharSequence[numoflang];

                    for (int i = 0; i < numoflang; i++) {
                        items[i] = audiotrack.get(i).name;
                    }
                } else {
                    items = new CharSequence[] { "Default" };
                }

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder.setTitle(R.string.select_audio_track);
                alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mAudioIndex = which;
                        mTempAudioIndex = mAudioIndex;
                        dialog.dismiss();
                    }
                });
                mAlertDialog = alertDialogBuilder.create();
                ListView listview = mAlertDialog.getListView();
                listview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        mAudioIndex = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

                mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        mAlertDialog.getListView().setSelection(mAudioIndex);
                    }
                });
                mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mTempAudioIndex != mAudioIndex) {
                            mAudioIndex = mTempAudioIndex;
                        }

                        // The track is applied only here, after the revert, so highlighting rows
                        // never switches audio while browsing.
                        if (m_bPrepared) {
                            m_Handler.sendEmptyMessage(WHAT_UPDATE_AUDIO);
                            showDialog(DIALOG_SETTING);
                        }
                    }
                });

                break;
            }

            case DIALOG_SUBTITLE_ENCODING: {
                // Stops the caption loop and the parser while the dialog is open, so no old
                // caption is drawn. The dismiss path starts a fresh parser through
                // WHAT_SET_SUBTITLE_ENCODING.
                mTempSubtitleEncIndex = mSubtitleEncIndex;
                m_Handler.removeMessages(WHAT_UPDATE_SUBTITLE);
                if (mSmiParser != null) {
                    mSmiParser.quit();
                }
                // The rows are SmiParser.CHARSET_LIST itself, so the chosen row index is the
                // encoding index passed to the new parser.
                CharSequence[] items = SmiParser.CHARSET_LIST;

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder.setTitle(R.string.select_subtitle_encoding);
                alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSubtitleEncIndex = which;
                        mTempSubtitleEncIndex = mSubtitleEncIndex;
                        dialog.dismiss();
                    }
                });

                mAlertDialog = alertDialogBuilder.create();
                ListView listview = mAlertDialog.getListView();
                listview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        mSubtitleEncIndex = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

                mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        mAlertDialog.getListView().setSelection(mSubtitleEncIndex);
                    }
                });

                mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mTempSubtitleEncIndex != mSubtitleEncIndex) {
                            mSubtitleEncIndex = mTempSubtitleEncIndex;
                        }
                        if (m_bPrepared) {
                            m_Handler.sendEmptyMessage(WHAT_SET_SUBTITLE_ENCODING);
                            showDialog(DIALOG_SETTING);
                        }
                    }
                });

                break;
            }

            case DIALOG_SUBTITLE_LANG: {
                mTempSubtitleLangIndex = mSubtitleLangIndex;
                m_Handler.removeMessages(WHAT_UPDATE_SUBTITLE);
                if (mSmiParser != null) {
                    mSmiParser.quit();
                }
                CharSequence[] items;
                // Rows come from the parser's language list, so the chosen index matches what
                // ChangeLanguage receives. Without a parser or a list, a single "Default" row is
                // shown.
                if (mSmiParser != null && mSmiParser.langSmi != null) {
                    int numoflang = mSmiParser.langSmi.size();
                    items = new CharSequence[numoflang];
                    for (int i = 0; i < numoflang; i++) {
                        items[i] = mSmiParser.langSmi.get(i).gettext();
                    }
                } else {
                    items = new CharSequence[] { "Default" };
                }

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder.setTitle(R.string.select_subtitle_lang);
                alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSubtitleLangIndex = which;
                        mTempSubtitleLangIndex = mSubtitleLangIndex;
                        dialog.dismiss();
                    }
                });

                mAlertDialog = alertDialogBuilder.create();
                ListView listview = mAlertDialog.getListView();
                listview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        mSubtitleLangIndex = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

                mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        mAlertDialog.getListView().setSelection(mSubtitleLangIndex);
                    }
                });

                mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mTempSubtitleLangIndex != mSubtitleLangIndex) {
                            mSubtitleLangIndex = mTempSubtitleLangIndex;
                        }

                        if (m_bPrepared) {
                            m_Handler.sendEmptyMessage(WHAT_SET_SUBTITLE_LANG);
                            showDialog(DIALOG_SETTING);
                        }
                    }
                });
                break;
            }

            default:
                return null;
        }

        return mAlertDialog;
    }

    /**
     * Key presses with scan code 66 are ignored yet reported as handled. Menu, centre and arrow
     * keys are consumed. Other keys are consumed only when their scan code is 149; otherwise
     * handled becomes false and the system processes the key.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        boolean handled = true;
        if (e.getScanCode() != 66) {
            switch (keycode) {
                // The menu key shows the controller and then the settings
                // menu. Both need a prepared player.
                case KeyEvent.KEYCODE_MENU:
                    if (m_bPrepared) {
                        if (mPaused) {
                            m_PlayerController.show(0);
                        } else {
                            m_PlayerController.show();
                        }
                        m_Handler.sendEmptyMessage(WHAT_SHOW_TEXT_TITLE);
                    }

                    if (m_bPrepared) {
                        showDialog(DIALOG_SETTING);
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // Goes through mMediaPlayerControl, so mPaused and the parser thread change
                    // together with the player. Starting needs a prepared player; pausing only
                    // needs one that is playing.
                    if (mMediaPlayerControl.isPlaying()) {
                        mMediaPlayerControl.pause();
                        m_PlayerController.show(0);
                        m_Handler.sendEmptyMessage(WHAT_SHOW_TEXT_TITLE);
                    } else {
                        if (m_bPrepared) {
                            mMediaPlayerControl.start();
                        }
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                // fall through
                case KeyEvent.KEYCODE_DPAD_DOWN:
                // fall through
                case KeyEvent.KEYCODE_DPAD_LEFT:
                // fall through
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Arrow keys only show the controller and title, and only once the player is
                    // prepared.
                    if (m_bPrepared) {
                        if (mPaused) {
                            m_PlayerController.show(0);
                        } else {
                            m_PlayerController.show();
                        }
                        m_Handler.sendEmptyMessage(WHAT_SHOW_TEXT_TITLE);
                    }
                    break;

                default:
                    switch (e.getScanCode()) {
                        case 149:
                            if (m_bPrepared) {
                                if (mPaused) {
                                    m_PlayerController.show(0);
                                } else {
                                    m_PlayerController.show();
                                }
                                m_Handler.sendEmptyMessage(WHAT_SHOW_TEXT_TITLE);
                            }
                            break;

                        default:
                            handled = false;
                            break;
                    }
                    break;
            }
        }
        return handled;
    }

    /**
     * Once prepared, any touch shows the controller and title. Returning false leaves the event
     * unconsumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (m_bPrepared) {
            m_PlayerController.show();
            m_Handler.sendEmptyMessage(WHAT_SHOW_TEXT_TITLE);
        }
        return false;
    }

    /**
     * Has two source paths. A URL from the intent data or from onRecvVideoURL is loaded at once,
     * and mFileName becomes that URL, so the database row and the subtitle lookup use the URL. A
     * file path instead shows the working dialog and title, then posts WHAT_VIDEO_PREPARE 500 ms
     * later. Any exception releases the player, stops the parser and clears m_MediaPlayer, leaving
     * the activity without a player.
     */
    private void setVideoPlayerUrl() {
        try {
            if (m_szVideoURL != null) {
                if (m_MediaPlayer.isPlaying()) {
                    m_MediaPlayer.stop();
                }

                mFileName = m_szVideoURL;
                m_MediaPlayer.reset();
                m_MediaPlayer.setDataSource(m_szVideoURL);
                if (m_szVideoURL.startsWith("http") || m_szVideoURL.startsWith("HTTP")) {
                    m_MediaPlayer.prepareAsync();
                } else {
                    m_MediaPlayer.prepareAsync();
                }
            } else if (mFileName != null) {
                m_Handler.sendEmptyMessage(WHAT_WORKING_DIALOG_SHOW);
                // The title is the text after the last slash, and the counter is 1-based. For
                // "/sdcard/a.mp4" at index 1 of a 5-entry list, the title is "a.mp4" and the
                // counter " (2/5)". Without a list the counter is empty.
                String videoTitle = mFileName.substring(mFileName.lastIndexOf("/") + 1);
                showVideoTitle(videoTitle, mVideoList != null ? " (" + (mVideoListIndex + 1) + "/" + mVideoList.size() + ")" : "");
                m_Handler.sendEmptyMessageDelayed(WHAT_VIDEO_PREPARE, 500);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (m_MediaPlayer != null) m_MediaPlayer.release();
            if (mSmiParser != null) mSmiParser.quit();
            m_MediaPlayer = null;
        }
    }

    /**
     * Sets and shows the title and counter for 3000 ms; removing the pending hide first restarts
     * the timer on each call. Does nothing when show_name was false.
     */
    private void showVideoTitle(String string, String videoCount) {
        if (mIsShowNameOption) {
            mTextViewTitle.setText(" " + string);
            mTextViewCount.setText(videoCount);
            mTextViewTitle.setVisibility(View.VISIBLE);
            mTextViewCount.setVisibility(View.VISIBLE);
            m_Handler.removeMessages(WHAT_HIDE_TEXT_TITLE);
            m_Handler.sendEmptyMessageDelayed(WHAT_HIDE_TEXT_TITLE, 3000);
        }
    }

    private void showVideoTitle() {
        if (mIsShowNameOption) {
            mTextViewTitle.setVisibility(View.VISIBLE);
            mTextViewCount.setVisibility(View.VISIBLE);
            m_Handler.removeMessages(WHAT_HIDE_TEXT_TITLE);
            m_Handler.sendEmptyMessageDelayed(WHAT_HIDE_TEXT_TITLE, 3000);
        }
    }

    /**
     * Creates a fresh player and wires every callback before any source is set, which the prepare
     * paths rely on. m_bPrepared stays false until onPrepared, and most key, touch and dialog
     * paths check it.
     */
    private void setVideoPlayer() {
        m_MediaPlayer = new MediaPlayer();

        m_MediaPlayer.setOnPreparedListener(this);
        m_bPrepared = false;

        // On completion the position is stored as 0, so the next time this file opens it starts
        // from the beginning without the resume dialog. mRepeat then decides what happens next,
        // and any exception along the way is swallowed.
        m_MediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                m_Handler.sendEmptyMessage(WHAT_WORKING_DIALOG_HIDE);
                m_bPrepared = false;

                if (mSmiParser != null) {
                    mSmiParser.quit();
                }
                try {
                    if (getData(mFileName) == null) {
                        addData(mFileName, 0, mSubtitleEncIndex, mSubtitleLangIndex);
                    } else {
                        setData(mFileName, 0, mSubtitleEncIndex, mSubtitleLangIndex);
                    }

                    // Mode 0 exits and mode 1 loads the same entry again. Mode 2 moves to the next
                    // entry or wraps to index 0 after the last: with a 3-entry list at index 2, it
                    // goes back to index 0. Repeat-all without a list exits.
                    if (mRepeat == 0) {
                    	onExit(RESULT_CANCELED);
                    }
                    else if (mRepeat == 1) {
                    	// Without a list entry the same file simply plays again.
                    	if (mVideoListIndex >= 0)
                    		mFileName = mVideoList.get(mVideoListIndex);
                    	setVideoPlayerUrl();
                    }
                    else { // 전체 재생
                    	//다음 비디오 재생이 가능한 경우
                    	if ( mVideoListIndex >= 0 && (mVideoListIndex + 1) < mVideoList.size() ) {
	                        mFileName = mVideoList.get(++mVideoListIndex);
	                        setVideoPlayerUrl();
                    	}
                    	//처음 비디오 부터 다시 재생하는 경우
                    	else if ( mVideoListIndex >= 0 && (mVideoListIndex + 1) >= mVideoList.size() ) {
                    		mVideoListIndex = 0;
                    		mFileName = mVideoList.get(mVideoListIndex);
                    		setVideoPlayerUrl();
                    	}
                    	else {
                    		onExit(RESULT_CANCELED);
                    	}
                    }
                } catch (Exception e) {
                }
            }
        });

        // Shows the controller and title only when the seek landed past position 0.
        m_MediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (mp != null) {
                    if (mp.getCurrentPosition() > 0) {
                        m_PlayerController.show();
                        m_Handler.sendEmptyMessage(WHAT_SHOW_TEXT_TITLE);
                    }
                }
            }
        });

        m_MediaPlayer.setOnErrorListener(this);
        m_MediaPlayer.setDisplay(m_SurfaceHolder);
        // Routing to the music stream makes playback volume follow the media volume.
        m_MediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        m_PlayerController.setAnchorView(m_SurfaceViewScreen);
        // The controller drives playback through mMediaPlayerControl instead of the raw player.
        m_PlayerController.setMediaPlayer(mMediaPlayerControl);
    }

    /**
     * Adapter that the controller calls. Each method copes with a null player, which is the case
     * after onExit or after a failed setVideoPlayerUrl. start and pause also keep mPaused and the
     * parser thread in step with playback.
     */
    YouTubeMediaController.MediaPlayerControl mMediaPlayerControl = new YouTubeMediaController.MediaPlayerControl() {
        @Override
        public void start() {
            if (m_MediaPlayer != null) {
                m_MediaPlayer.start();
            }

            mPaused = false;
            m_PlayerController.show();
            m_Handler.sendEmptyMessage(WHAT_SHOW_TEXT_TITLE);

            if (mSmiParser != null) {
                mSmiParser.start();
            }
        }

        @Override
        public void seekTo(int pos) {
            if (m_MediaPlayer != null) {
                m_MediaPlayer.seekTo(pos);
            }
        }

        @Override
        public void pause() {
            if (m_MediaPlayer != null) {
                m_MediaPlayer.pause();
            }

            mPaused = true;

            if (mSmiParser != null) {
                mSmiParser.quit();
            }
        }

        @Override
        public boolean isPlaying() {
            if (m_MediaPlayer == null) {
                return false;
            }

            return m_MediaPlayer.isPlaying();
        }

        @Override
        public int getDuration() {
            return m_MediaPlayer == null ? 0 : m_MediaPlayer.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return m_MediaPlayer == null ? 0 : m_MediaPlayer.getCurrentPosition();
        }

        @Override
        public int getBufferPercentage() {
            return m_nCurrentBuffering;
        }

        @Override
        public boolean canSeekForward() {
            // Forward seeking is allowed while the position is below the duration, and backward
            // seeking while the position is above 0.
            return m_MediaPlayer == null ? false
                    : m_MediaPlayer.getCurrentPosition() < m_MediaPlayer.getDuration();
        }

        @Override
        public boolean canSeekBackward() {
            return m_MediaPlayer == null ? false : m_MediaPlayer.getCurrentPosition() > 0;
        }

        @Override
        public boolean canPause() {
            if (m_MediaPlayer == null) {
                return false;
            }

            // Pausing is offered only after onPrepared has run.
            return m_bPrepared;
        }

        @Override
        public void zoomOut() {
        }

        @Override
        public void seekToInPause(int pos) {
            if (m_MediaPlayer != null) {
                m_MediaPlayer.seekTo(pos);
                start();
                m_PlayerController.show(0);
                m_Handler.sendEmptyMessage(WHAT_SHOW_TEXT_TITLE);
            }
        }

        @Override
        public void finish() {
            onExit(RESULT_OK);
        }

        @Override
        public void showSetting() {
            if (m_bPrepared) {
                showDialog(DIALOG_SETTING);
            }
        }
    };

    protected int mBufferingUpdateCount = 0;

    /**
     * These three methods only track a buffering flag and log when it changes; they do not touch
     * the player.
     */
    public void pauseVideo() {
        if (!m_bBuffering) {
            m_bBuffering = true;
            nLog.e("YouTube", "VideoReader.pauseVideo : Waiting 1");
        }
    }

    public void resumeVideo() {
        if (m_bBuffering) {
            nLog.e("YouTube", "VideoReader.resumeVideo : Playing 1");
            m_bBuffering = false;
        }
    }

    public void errorVideo() {
        m_bBuffering = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Defaults to ratio 0 when none is stored. The stored row, when there is one, supplies the
        // resume position and the subtitle settings before the parser is built; a file without
        // one starts from 0 with the default subtitle settings.
        mAspectRatio = mPrefs.getInt(KEY_ASPECT_RATIO, 0);
        setAspectratio(m_MediaPlayer, mAspectRatio);
        UserData udata = getData(mFileName);
        m_nSeek = udata != null ? udata.position : 0;
        mSubtitleEncIndex = udata != null ? udata.encoding : 0;
        mSubtitleLangIndex = udata != null ? udata.language : 0;
        m_bPrepared = true;
        // Only the working dialog goes: WHAT_WORKING_DIALOG_HIDE would also dismiss the resume
        // dialog shown below.
        mDialog.dismiss();

        // Any parser left from the previous file is stopped before the new one is built for
        // mFileName with the restored encoding and language indexes.
        if (mSmiParser != null) {
            mSmiParser.quit();
        }
        mSmiParser = new SmiParser(mFileName , m_Handler,getResources().getConfiguration().locale.getCountry(),mSubtitleEncIndex,mSubtitleLangIndex);

        // Resume threshold: a saved position of 61000 ms brings up the dialog, while 45000 ms
        // plays from the beginning without asking.
        if (m_nSeek > 60000) {
            showDialog(DIALOG_PREV_POS_REPLAY);
        } else {
            m_MediaPlayer.start();
            m_PlayerController.startLIVETimer();
            m_PlayerController.show();
            m_Handler.sendEmptyMessage(WHAT_SHOW_TEXT_TITLE);
        }
    }

    /**
     * Also called directly when WHAT_VIDEO_PREPARE fails. It hides the dialogs, shows a toast and
     * exits with RESULT_CANCELED, so the position saved earlier is kept rather than the failing
     * one.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        m_Handler.sendEmptyMessage(WHAT_WORKING_DIALOG_HIDE);
        Toast.makeText(mContext, R.string.toast_video_error, Toast.LENGTH_SHORT).show();
        onExit(RESULT_CANCELED);
        return false;
    }

    /**
     * Centred toast with a custom view: 22 sp text on the toast background drawable, with 40 px
     * padding.
     */
    public void showToastMessage(String szMsg) {
        Toast toast = Toast.makeText(mContext, szMsg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);

        LinearLayout layout = new LinearLayout(mContext);
        layout.setBackgroundResource(R.drawable.video_widget_bg_toast);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView tvText = new TextView(mContext);
        tvText.setTextSize(22.f);
        tvText.setText(szMsg);
        layout.addView(tvText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setPadding(40, 40, 40, 40);

        toast.setView(layout);
        toast.show();
    }

    /**
     * Entry point for a resolved URL. A null URL shows an error toast, sets RESULT_CANCELED and
     * finishes. Otherwise the URL is stored and loaded through the URL branch of
     * setVideoPlayerUrl.
     */
    public void onRecvVideoURL(String szURL) {
        if (szURL == null) {
            showToastMessage(getString(R.string.toast_video_error));
            Intent intent = getIntent();
            intent.putExtra("ExitProgram", 0);
            setResult(RESULT_CANCELED, intent);
            finish();
            return;
        }

        m_szVideoURL = szURL;
        setVideoPlayerUrl();
    }

    /**
     * Dialog state. Each live field has a temp copy that holds its value from when its picker
     * opened, and that picker's dismiss listener uses the copy to revert. mUserSetting tracks the
     * settings row.
     */
    private int mUserSetting = 0;
    private int mAspectRatio = 0;
    private int mTempAspectRatio = 0;
    private int mAudioIndex = 0;
    private int mTempAudioIndex = 0;
    private int mSubtitleEncIndex = 0;
    private int mTempSubtitleEncIndex = 0;
    private int mSubtitleLangIndex = 0;
    private int mTempSubtitleLangIndex = 0;
    
    // 0: repeat none, 1: repeat one, 2: repeat all
    private int mRepeat = 0;
    private int mTempRepeat = 0;

    /**
     * Ids passed to showDialog and matched in onCreateDialog; each one is distinct.
     */
    private final int DIALOG_PREV_POS_REPLAY = 1;
    private final int DIALOG_SETTING = 2;
    private final int DIALOG_ASPECT_RATIO = 3;
    private final int DIALOG_AUDIO_TRACK = 4;
    private final int DIALOG_SUBTITLE_ENCODING = 5;
    private final int DIALOG_SUBTITLE_LANG = 6;
    private final int DIALOG_REPEAT = 7;

    /**
     * Sends a request through MediaPlayer.invoke: the interface token, the number 26, then the
     * ratio row plus 11, so row 0 sends 11 and row 4 sends 15. Nothing is read from the reply, and
     * a null player is skipped.
     */
    private void setAspectratio(MediaPlayer mp, int code) {
        if (mp != null) {
            Parcel requestParcel = Parcel.obtain();
            Parcel replyParcel = Parcel.obtain();

            requestParcel.writeInterfaceToken("android.media.IMediaPlayer");
            requestParcel.writeInt(26);
            requestParcel.writeInt(code + 11);
            mp.invoke(requestParcel, replyParcel);
        }
    }

    /**
     * Asks the player for its audio tracks through invoke and parses the reply in a fixed order:
     * one int skipped, a track count, then for each track a name string and three ints for format,
     * sample rate and channels. The read order has to match the reply layout. Returns null for a
     * null player or a count of 0 or less, which the audio dialog turns into one "Default" row.
     */
    private ArrayList<AudioTrack> getAudioTrack(MediaPlayer mp) {
        ArrayList<AudioTrack> audiolist = null;

        if (mp != null) {
            Parcel requestParcel = Parcel.obtain();
            Parcel replyParcel = Parcel.obtain();

            requestParcel.writeInterfaceToken("android.media.IMediaPlayer");
            requestParcel.writeInt(32);
            mp.invoke(requestParcel, replyParcel);

            replyParcel.readInt();

            final int numoftrack = replyParcel.readInt();

            if (numoftrack > 0) {
                audiolist = new ArrayList<AudioTrack>();

                for (int i = 0; i < numoftrack; i++) {
                    AudioTrack track = new AudioTrack();
                    track.index = i;
                    track.name = convStringLang(replyParcel.readString());
                    track.format = replyParcel.readInt();
                    track.samplerate = replyParcel.readInt();
                    track.channel = replyParcel.readInt();

                    Log.d("VideoReader", "name = " +track.name + ", format = " + track.format + ", sr = " + track.samplerate+ ", ch = " + track.channel);
                    audiolist.add(track);
                }
            }
        }
        return audiolist;
    }

    /**
     * Sends the chosen list index after the number 12 through invoke. The index is the row from
     * getAudioTrack, which equals the track's position in the reply.
     */
    private void setAudioTrack(MediaPlayer mp, int index) {
        if (mp != null) {
            Parcel requestParcel = Parcel.obtain();
            Parcel replyParcel = Parcel.obtain();

            requestParcel.writeInterfaceToken("android.media.IMediaPlayer");
            requestParcel.writeInt(12);
            requestParcel.writeInt(index);
            mp.invoke(requestParcel, replyParcel);
        }
    }

    /**
     * Turns the code "und" into "Undefined" and null into an empty string, so each dialog row has
     * text; other codes pass through unchanged.
     */
    private String convStringLang(String langcode) {
        if (langcode != null) {
            if (langcode.equals("und")) {
                langcode = "Undefined";
            }
        } else {
            langcode = "";
        }

        return langcode;
    }
}
