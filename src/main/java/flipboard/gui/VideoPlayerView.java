/*
 * A video view that, while playing, polls its position every 250 ms and reports each new whole
 * percent. It also forwards buffering percents to a callback and hands centre or enter key presses
 * to a control listener. Watch time is a finished total plus one open stretch: start opens a
 * stretch, and pause or completion adds it to watchedTime. Buffering is wired only when a prepared
 * listener is set through this class, and completion closes the stretch only when a completion
 * listener is set through it.
 */
package flipboard.gui;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.VideoView;

/**
 * A video view that reports the played percentage, buffering and a press of the center key, and
 * counts the time spent playing.
 */
public class VideoPlayerView extends VideoView {
    public interface OnControlClickListener {
        void onControlClick();
    }

    public interface OnProgressListener {
        void onProgress(int progressPercent);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(int progress100);
    }

    private final OnControlClickListener controlClickListener;
    private final OnProgressListener progressListener;
    private OnBufferingUpdateListener bufferingCallback;
    private int videoWidth;
    private int videoHeight;
    private long watchedTime;
    /** Elapsed-realtime start of the running play stretch; 0 when not playing. */
    private long playingSince;
    /**
     * Starts at -1, so a first reading of 0 is still reported.
     */
    private int lastPercent = -1;

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            int duration = getDuration();
            // Guards the division: no percent is taken while the duration is not yet positive.
            if (duration > 0) {
                // Multiplying as long keeps position times 100 from overflowing; 30000 ms of
                // 120000 gives 25.
                int percent = (int) (getCurrentPosition() * 100L / duration);
                if (percent != lastPercent && progressListener != null) {
                    lastPercent = percent;
                    progressListener.onProgress(percent);
                }
            }
            // The tick reposts itself only while the video plays, so it stops after a pause or at
            // the end; start posts it again.
            if (isPlaying()) {
                postDelayed(this, 250);
            }
        }
    };

    public VideoPlayerView(Context context, OnControlClickListener controlClickListener, OnProgressListener progressListener) {
        super(context);
        this.controlClickListener = controlClickListener;
        this.progressListener = progressListener;
        setFocusable(true);
    }

    /** Inflated from a layout: no control or progress listener. */
    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        controlClickListener = null;
        progressListener = null;
    }

    @Override
    public void start() {
        super.start();
        // When start is called again while already counting, the open stretch keeps its start
        // time, so no time is counted twice.
        if (playingSince == 0) {
            playingSince = SystemClock.elapsedRealtime();
        }
        // Removing any queued tick first keeps a single polling loop, however often start is
        // called.
        removeCallbacks(progressTick);
        post(progressTick);
    }

    @Override
    public void pause() {
        super.pause();
        stopCounting();
    }

    private void stopCounting() {
        if (playingSince > 0) {
            watchedTime += SystemClock.elapsedRealtime() - playingSince;
            playingSince = 0;
        }
    }

    /** Milliseconds spent playing so far. */
    public long getTotalWatchedTime() {
        return watchedTime + (playingSince > 0 ? SystemClock.elapsedRealtime() - playingSince : 0);
    }

    @Override
    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Attached on each prepare because the media player exists only then. The callback
                // field is read on each update, so setBufferingUpdateCallback works whether it is
                // called before or after.
                player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        if (bufferingCallback != null) {
                            bufferingCallback.onBufferingUpdate(percent);
                        }
                    }
                });
                // listener must not be null: it is called without a check. The same holds for the
                // completion listener.
                listener.onPrepared(player);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener listener) {
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Closes the stretch before the caller's listener runs, so getTotalWatchedTime
                // read inside that listener is final.
                stopCounting();
                listener.onCompletion(player);
            }
        });
    }

    public void setBufferingUpdateCallback(OnBufferingUpdateListener callback) {
        bufferingCallback = callback;
    }

    /** The video's size in pixels; the view keeps its shape, as large as fits, in any orientation. */
    public void updateVideoSize(int width, int height, int orientation) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // e.g. a 1920x1080 video in 1080x1920 gets 1080x607
            if ((long) videoWidth * height > (long) width * videoHeight) {
                height = (int) ((long) width * videoHeight / videoWidth);
            } else {
                width = (int) ((long) height * videoWidth / videoHeight);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The key is consumed only when a control listener exists, and only the three-argument
        // constructor supplies one.
        if (controlClickListener != null && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            controlClickListener.onControlClick();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
