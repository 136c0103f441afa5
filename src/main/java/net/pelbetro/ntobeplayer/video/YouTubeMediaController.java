/*
 * Builds an overlay of playback controls that drives a MediaPlayerControl and mirrors its state.
 * The buttons and the seek bar call into the player, and each seek then runs setProgress to redraw
 * the bar and the two time labels. show attaches the view to the anchor's parent on first use,
 * makes it visible, starts the refresh loop (only once) and schedules the hide runnable, and a
 * later show replaces any pending hide. setAnchorView must come before show for the view to be
 * attached, and until setMediaPlayer is called the built-in buttons and the refresh do nothing.
 */
package net.pelbetro.ntobeplayer.video;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import net.pelbetro.ntobeplayer.R;

/**
 * The video's on-screen controller: play/pause, seek back/forward, previous/next, settings, a seek
 * bar in per-mille of the duration and the current and total times. It is laid over the bottom of
 * the anchor view's parent, which must be a FrameLayout.
 */
public class YouTubeMediaController extends FrameLayout {
    /**
     * Delay in ms before the controls hide after a plain show().
     */
    private static final int DEFAULT_TIMEOUT = 3000;
    /**
     * Period in ms between progress redraws once startLIVETimer has run.
     */
    private static final int REFRESH_INTERVAL = 1000;
    /**
     * Rewind step in ms. The rew listener clamps the result at 0.
     */
    private static final int SEEK_BACK_MS = 5000;
    /**
     * Fast-forward step in ms, clamped to getDuration: from 50,000 ms in a 60,000 ms video the
     * seek lands at 60,000.
     */
    private static final int SEEK_FORWARD_MS = 15000;

    /**
     * Calls the controller makes into the player. seekToInPause replaces seekTo while the player
     * is not playing, and zoomOut and finish are not called by this class.
     */
    public interface MediaPlayerControl {
        void start();
        void seekTo(int pos);
        void pause();
        boolean isPlaying();
        int getDuration();
        int getCurrentPosition();
        int getBufferPercentage();
        boolean canSeekForward();
        boolean canSeekBackward();
        boolean canPause();
        void zoomOut();
        void seekToInPause(int pos);
        void finish();
        void showSetting();
    }

    private MediaPlayerControl mPlayer;
    private View mAnchor;
    private View mPauseButton;
    private SeekBar mProgress;
    private TextView mCurrentTime;
    private TextView mEndTime;
    /**
     * Never reset, so only one refresh loop is ever posted even though show calls startLIVETimer
     * every time.
     */
    private boolean mTimerStarted = false;

    private final Runnable mHideRunnable = new Runnable() {
        public void run() {
            hide();
        }
    };

    /**
     * Reposts itself, so after the first post it redraws the progress every REFRESH_INTERVAL ms.
     */
    private final Runnable mRefreshRunnable = new Runnable() {
        public void run() {
            setProgress();
            postDelayed(this, REFRESH_INTERVAL);
        }
    };

    public YouTubeMediaController(Context context) {
        super(context);
        // Inflates the layout with this FrameLayout as root and starts hidden until show is
        // called.
        LayoutInflater.from(context).inflate(R.layout.video_media_controller, this, true);
        setVisibility(View.GONE);

        mPauseButton = findViewById(R.id.pause);
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mPlayer == null) return;
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    // show(0) cancels the auto-hide, so the controls stay up while paused. The
                    // play branch does not re-arm it, so they stay until the next show with a
                    // timeout.
                    show(0);
                } else {
                    mPlayer.start();
                }
                // After the toggle, the button's selected state follows isPlaying.
                updatePausePlay();
            }
        });

        findViewById(R.id.rew).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mPlayer == null || !mPlayer.canSeekBackward()) return;
                // At 3,000 ms the target is max(0, -2,000), which is 0.
                seek(Math.max(0, mPlayer.getCurrentPosition() - SEEK_BACK_MS));
            }
        });

        findViewById(R.id.ffwd).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mPlayer == null || !mPlayer.canSeekForward()) return;
                seek(Math.min(mPlayer.getDuration(), mPlayer.getCurrentPosition() + SEEK_FORWARD_MS));
            }
        });

        findViewById(R.id.player_setup).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mPlayer != null) mPlayer.showSetting();
            }
        });

        mCurrentTime = (TextView) findViewById(R.id.time_current);
        mEndTime = (TextView) findViewById(R.id.time);
        mProgress = (SeekBar) findViewById(R.id.mediacontroller_progress);
        // The bar works in per-mille of the duration, not in ms, so a video of any length maps
        // onto 0..1000.
        mProgress.setMax(1000);
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                // Only user drags seek. setProgress's own updates arrive with fromuser false and
                // are ignored, so they do not feed back into the player.
                if (!fromuser || mPlayer == null) return;
                // The long cast avoids int overflow: progress 500 of a 7,200,000 ms video gives
                // 7,200,000 * 500 / 1000 = 3,600,000 ms, while 7,200,000 * 500 alone is larger
                // than Integer.MAX_VALUE.
                seek((int) ((long) mPlayer.getDuration() * progress / 1000L));
            }

            public void onStartTrackingTouch(SeekBar bar) {
                // Keeps the controls up while the thumb is dragged. onStopTrackingTouch then
                // re-arms the default hide.
                show(0);
            }

            public void onStopTrackingTouch(SeekBar bar) {
                show();
            }
        });
    }

    public void setAnchorView(View view) {
        mAnchor = view;
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
        updatePausePlay();
    }

    /**
     * The first argument goes to next and the second to prev, so swapping the arguments swaps the
     * buttons.
     */
    public void setPrevNextListeners(View.OnClickListener next, View.OnClickListener prev) {
        findViewById(R.id.next).setOnClickListener(next);
        findViewById(R.id.prev).setOnClickListener(prev);
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * A timeout of 0 keeps the controller up until the next show with a timeout.
     */
    public void show(int timeout) {
        // Adds itself only once (while getParent is null) and only to a ViewGroup parent.
        // FrameLayout.LayoutParams with Gravity.BOTTOM set it full width along the bottom, and the
        // gravity takes effect only when the parent is a FrameLayout.
        if (getParent() == null && mAnchor != null && mAnchor.getParent() instanceof ViewGroup) {
            ((ViewGroup) mAnchor.getParent()).addView(this, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        setVisibility(View.VISIBLE);
        setProgress();
        startLIVETimer();
        updatePausePlay();
        // Drops any earlier pending hide first, so a repeated show extends the visible time
        // instead of letting it hide early.
        removeCallbacks(mHideRunnable);
        if (timeout != 0) {
            postDelayed(mHideRunnable, timeout);
        }
    }

    private void hide() {
        setVisibility(View.GONE);
    }

    public void startLIVETimer() {
        if (mTimerStarted) return;
        mTimerStarted = true;
        post(mRefreshRunnable);
    }

    /**
     * While paused the player seeks through seekToInPause.
     */
    private void seek(int pos) {
        // Whether the player is playing decides which player call performs the seek.
        if (mPlayer.isPlaying()) {
            mPlayer.seekTo(pos);
        } else {
            mPlayer.seekToInPause(pos);
        }
        setProgress();
    }

    private void updatePausePlay() {
        if (mPlayer != null) {
            mPauseButton.setSelected(mPlayer.isPlaying());
        }
    }

    private void setProgress() {
        if (mPlayer == null) return;
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        if (duration > 0) {
            // Skipped when the duration is not positive, which avoids a division by zero. At
            // 30,000 of 120,000 ms the bar reads 1000 * 30,000 / 120,000 = 250.
            mProgress.setProgress((int) (1000L * position / duration));
        }
        // Multiplies getBufferPercentage by 10 to bring it into the bar's 0..1000 range.
        mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
        mCurrentTime.setText(stringForTime(position));
        mEndTime.setText(stringForTime(duration));
    }

    /**
     * Formats ms as mm:ss, or as h:mm:ss from one hour up. For example, 3,725,000 ms is 3725 s,
     * which gives 1:02:05, and 65,000 ms gives 01:05.
     */
    static String stringForTime(int ms) {
        int totalSeconds = ms / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
