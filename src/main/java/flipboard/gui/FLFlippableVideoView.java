/*
 * Tracks in several flags whether the video should play. pageActive and autoPlay come from the
 * flip view, held comes from pausePlayback, and wanted marks a play asked for before the player is
 * ready. play sets wanted but starts at once only when prepared; the prepared listener then starts
 * a wanted video, applies the mute setting and reports the duration. Every start and pause goes
 * through the overrides, which emit Playing and Paused, so subscribers see each call. At
 * completion the video either restarts and counts a loop, or clears wanted and emits Stopped.
 */
package flipboard.gui;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * An inline video on a page of a flip view. It plays while its page is active and autoplay is on,
 * or once play() is called, and pauses when the page goes; it can loop (counting the loops) and be
 * muted, and it sends its state changes and, once known, its duration.
 */
public class FLFlippableVideoView extends VideoPlayerView {
    public enum VideoState { Preparing, Playing, Paused, Stopped, Buffering, Buffered, Error }

    public static class VideoStateMessage {
        public final VideoState state;

        VideoStateMessage(VideoState state) {
            this.state = state;
        }
    }

    public interface DurationCallback {
        void onDuration(int durationMillis);
    }

    /**
     * A PublishSubject, so subscribers get only the states sent after they subscribe.
     */
    private final PublishSubject<VideoStateMessage> states = PublishSubject.create();
    private boolean pageActive, autoPlay, held, looping, muted, prepared, wanted;
    private int loopCount;
    private MediaPlayer player;
    private DurationCallback durationCallback;

    public FLFlippableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The player is known only from here on; a setMuted call made earlier stores the choice,
        // which is applied here.
        setOnPreparedListener(mp -> {
            player = mp;
            prepared = true;
            setMuted(muted);
            if (durationCallback != null) {
                durationCallback.onDuration(getDuration());
            }
            // A play asked for while preparing starts now; a pause in between cleared wanted, so
            // in that case nothing starts.
            if (wanted) {
                start();
            }
        });
        setOnCompletionListener(mp -> {
            // Each loop restarts through start, which emits Playing again.
            if (looping) {
                loopCount++;
                start();
            } else {
                wanted = false;
                emit(VideoState.Stopped);
            }
        });
        setOnErrorListener((mp, what, extra) -> {
            emit(VideoState.Error);
            // Returning true marks the error as handled, so the player does not go on to call the
            // completion listener for it.
            return true;
        });
        setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                emit(VideoState.Buffering);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                emit(VideoState.Buffered);
            }
            // Returning false leaves the info to any other handling; only buffering start and end
            // are reported.
            return false;
        });
    }

    private void emit(VideoState state) {
        states.onNext(new VideoStateMessage(state));
    }

    public Observable<VideoStateMessage> getVideoStateObservable() {
        return states;
    }

    /** Loads the video (nothing for null); it plays once prepared if play is wanted by then. */
    public void setVideoUrl(String url) {
        if (url != null) {
            // A new URL resets prepared and the player, so play waits for the new video and
            // setMuted only stores its choice until then.
            prepared = false;
            player = null;
            setVideoURI(Uri.parse(url));
            emit(VideoState.Preparing);
        }
    }

    /** An inactive page pauses the video; an active one plays it with autoplay on. */
    public void setPageActive(boolean active) {
        pageActive = active;
        // Leaving the page always pauses, and pause clears wanted, so a video still preparing
        // won't start when it becomes ready.
        if (!active) {
            pause();
        } else if (autoPlay) {
            play();
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        // Turning autoplay on plays only an active page; turning it off leaves a playing video
        // playing.
        if (autoPlay && pageActive) {
            play();
        }
    }

    /** Holds playback paused, or lets it go on (playing if its page is active with autoplay on). */
    public void pausePlayback(boolean pause) {
        held = pause;
        // While held, play does nothing, so neither page activity nor autoplay can start the video
        // until the hold is released.
        if (pause) {
            pause();
        } else if (autoPlay && pageActive) {
            play();
        }
    }

    /** Plays now, or as soon as the video is prepared; nothing while playback is held. */
    public void play() {
        if (!held) {
            wanted = true;
            // If not prepared yet, the wanted flag alone makes the prepared listener start the
            // video.
            if (prepared) {
                start();
            }
        }
    }

    /** Goes on playing from where it paused. */
    @Override
    public void resume() {
        // Goes through play, so a held video stays paused.
        play();
    }

    @Override
    public void start() {
        super.start();
        emit(VideoState.Playing);
    }

    @Override
    public void pause() {
        // Every pause, including those from page changes and holds, drops a pending play.
        wanted = false;
        super.pause();
        emit(VideoState.Paused);
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        if (player != null) {
            // Sets both channels to 0 when muted and to full volume otherwise.
            player.setVolume(muted ? 0 : 1, muted ? 0 : 1);
        }
    }

    /** The times the video ran to its end and started again. */
    public int getLoopCount() {
        return loopCount;
    }

    public void resetLoopCount() {
        loopCount = 0;
    }

    public void setDurationCallback(DurationCallback durationCallback) {
        this.durationCallback = durationCallback;
    }
}
