/*
 * Shows a playback overlay with play/pause, seek bar, elapsed time, duration and fullscreen
 * toggle, driving a VideoPlayerControl supplied by the host. fadeIn reveals it, starts a 100 ms
 * polling loop that mirrors player position and buffering onto the seek bar, and schedules fadeOut
 * after three seconds. Polling is held in progressDisposable and is stopped on fade-out, while the
 * user drags, on pause and on detach. bindListeners must be called for the buttons and seek bar to
 * respond and for the seek bar to use its 0–1000 scale.
 */
package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import app.R
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit

class VideoControllerView constructor(
        context: Context,
        val mediaPlayerController: VideoPlayerControl
) : FrameLayout(context) {

    private val playTimeView: TextView by bindView(R.id.media_controller_playtime)
    private val seekBar: SeekBar by bindView(R.id.media_controller_seek_bar)
    private val playButton: ImageView by bindView(R.id.media_controller_play)
    private val durationView: TextView by bindView(R.id.media_controller_duration)
    private val fullscreenButton: ImageView by bindView(R.id.media_controller_fullscreen)

    /**
     * Starts at 0, so the first configuration change whose orientation differs refreshes the
     * fullscreen icon.
     */
    private var orientation: Int = 0
    /**
     * Non-null while progress polling is active; stopProgressUpdates clears it.
     */
    private var progressDisposable: Disposable? = null

    interface VideoPlayerControl {
        fun start()

        fun pause()

        fun getDuration(): Int

        fun getCurrentPosition(): Int

        fun seekTo(pos: Int)

        fun isPlaying(): Boolean

        fun getBufferPercentage(): Int

        fun isFullscreen(): Boolean

        fun enterFullscreen()

        fun exitFullscreen()

        // Called when the user drags the seek bar to an earlier position.
        fun onScrubBackward()
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.media_controller, this)
        // Hidden until fadeIn runs, so isShowing is false at first.
        visibility = View.GONE
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        if (orientation != newConfig.orientation) {
            updateFullscreenIcon()
            orientation = newConfig.orientation
        }
    }

    override fun onDetachedFromWindow() {
        stopProgressUpdates()
        super.onDetachedFromWindow()
    }

    /**
     * Polled on the main thread; does nothing while paused. Example: position 30000, duration
     * 120000 gives 25 percent, so buffering must be at least 25; progress becomes
     * 1000*30000/120000 = 250. The multiplication is done in Long because 1000 times a position
     * beyond about 36 minutes would overflow Int.
     */
    private fun updateProgress() {
        val controller = mediaPlayerController
        if (controller.isPlaying()) {
            val position = controller.getCurrentPosition()
            val duration = controller.getDuration()
            // Only update while the buffered part covers the current position, or the duration is
            // not known yet.
            if (duration <= 0 || controller.getBufferPercentage() >= position * 100 / duration) {
                if (duration > 0) {
                    seekBar.progress = (seekBar.max.toLong() * position / duration).toInt()
                }
                seekBar.secondaryProgress = controller.getBufferPercentage() * seekBar.max / 100

                playTimeView.text = formatTime(position)
            }
        }
    }

    private fun startProgressUpdates() {
        // A running interval is disposed first, so repeated starts never leave one behind.
        progressDisposable?.dispose()
        // Ticks every 100 ms; ticks that arrive while the main thread is behind are dropped rather
        // than queued.
        progressDisposable = Flowable.interval(100, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Long> { updateProgress() })
    }

    private fun stopProgressUpdates() {
        progressDisposable?.dispose()
        progressDisposable = null
    }

    private fun updateFullscreenIcon() {
        val icon = if (mediaPlayerController.isFullscreen()) {
            R.drawable.ic_exit_fullscreen
        } else {
            R.drawable.ic_fullscreen
        }
        fullscreenButton.setImageResource(icon)
    }

    /**
     * The current playing state decides the direction, so polling stops when pausing and starts
     * when resuming.
     */
    private fun togglePlayback() {
        val controller = mediaPlayerController

        if (controller.isPlaying()) {
            stopProgressUpdates()
            controller.pause()
        } else {
            startProgressUpdates()
            controller.start()
        }
        updatePlayButton()
    }

    /**
     * Example: 3725000 ms gives 1 hour, 2 minutes, 5 seconds, shown as "1:02:05"; 65000 ms gives
     * "01:05". The hour field appears only when non-zero.
     */
    private fun formatTime(milliseconds: Int): String {
        val seconds = (milliseconds / 1000L) % 60
        val minutes = (milliseconds / 60000L) % 60
        val hours = milliseconds / 3600000L

        return when {
            hours > 0 -> {
                Formatter(StringBuilder(), Locale.getDefault()).format("%d:%02d:%02d", hours, minutes, seconds).toString()
            }
            else -> {
                Formatter(StringBuilder(), Locale.getDefault()).format("%02d:%02d", minutes, seconds).toString()
            }
        }
    }

    /**
     * Does nothing unless the view is VISIBLE; it ends INVISIBLE rather than GONE. An
     * IllegalArgumentException from starting the animation is only logged.
     */
    fun fadeOut() {
        if (isShowing()) {
            try {
                stopProgressUpdates()
                animate()
                        .alpha(0f)
                        .setInterpolator(DecelerateInterpolator())
                        .setDuration(300)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                visibility = View.INVISIBLE
                            }
                        })

            } catch (e: IllegalArgumentException) {
                Log.w("video", "already removed")
            }
        }
    }

    /**
     * Kept as one instance so fadeIn can cancel a pending hide with removeCallbacks.
     */
    private val hideRunnable = Runnable {
        fadeOut()
    }

    fun bindListeners() {
        playButton.setOnClickListener {
            togglePlayback()
            fadeIn()
        }

        seekBar.setOnSeekBarChangeListener(seekBarListener)
        // updateProgress and the seek listener both scale positions against this max.
        seekBar.max = 1000

        fullscreenButton.setOnClickListener {
            if (mediaPlayerController.isFullscreen()) {
                mediaPlayerController.exitFullscreen()
            } else {
                mediaPlayerController.enterFullscreen()
            }
            updateFullscreenIcon()
        }
    }

    fun isShowing(): Boolean = visibility == View.VISIBLE

    /**
     * Visibility is set to VISIBLE only when the fade-in animation ends. Each call cancels any
     * pending hide and schedules a new one, pushing auto-hide three seconds past the latest call.
     */
    fun fadeIn() {
        durationView.text = formatTime(mediaPlayerController.getDuration())
        updatePlayButton()
        startProgressUpdates()
        animate()
                .alpha(1f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        visibility = View.VISIBLE
                    }
                })
        removeCallbacks(hideRunnable)
        postDelayed(hideRunnable, 3000)
    }

    /**
     * Polling pauses for the whole drag so timed updates don't move the thumb under the user's
     * finger.
     */
    private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        private var lastProgress: Int = 0

        override fun onStartTrackingTouch(bar: SeekBar) {
            // Records where the drag began so onStopTrackingTouch can tell whether it moved
            // backward.
            lastProgress = seekBar.progress
            stopProgressUpdates()
        }

        override fun onProgressChanged(bar: SeekBar, progress: Int, fromuser: Boolean) {
            if (!fromuser) return
            // Maps the 0–max scale to milliseconds; with duration 120000 and progress 250, this
            // seeks to 30000. Changes set in code are ignored.
            val newPosition = mediaPlayerController.getDuration().toLong() * progress / seekBar.max
            mediaPlayerController.seekTo(newPosition.toInt())
        }

        override fun onStopTrackingTouch(bar: SeekBar) {
            // Reports a backward scrub only when the drag ends at a lower position than it
            // started.
            if (seekBar.progress < lastProgress) {
                mediaPlayerController.onScrubBackward()
            }
            lastProgress = seekBar.progress
            updateProgress()
            updatePlayButton()
            // Progress and button are refreshed once right away before polling resumes.
            startProgressUpdates()
        }
    }

    fun updatePlayButton() {
        playButton.setImageResource(if (mediaPlayerController.isPlaying()) R.drawable.ic_pause_player else R.drawable.ic_play_player)
    }

    companion object
}
