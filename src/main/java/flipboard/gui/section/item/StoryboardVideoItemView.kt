/*
 * Shows a looping storyboard video inside a carousel, optionally with an overlay customization
 * view on top. bind resets the per-item state (overlay views and the duration flags), sets up the
 * FLFlippableVideoView, and hooks up its state stream and duration callback. setCarouselPageActive
 * then resumes or pauses playback as the page gains or loses focus. Playback metrics go out
 * through AdTracker when the page becomes inactive and on every VisibleTimeTracker tick while the
 * view is visible.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import app.ads.VastUtils
import app.core.R
import app.toolbox.recycler.ViewProvider
import app.rx.LoggingObserver
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.bindView
import flipboard.gui.board.trackVideoDuration
import flipboard.gui.section.CarouselPage
import flipboard.model.FeedItem
import flipboard.service.AdTracker
import flipboard.service.Section
import flipboard.util.AutoPlayUtil
import flipboard.util.ErrorReporter
import flipboard.util.VisibleTimeTracker

class StoryboardVideoItemView(context: Context) : FrameLayout(context), CarouselPage, ItemPresenter, VisibleTimeTracker.Listener, ViewProvider {
    /**
     * Created with this view as its listener; onVisibilityChanged passes visibility to it, and
     * onPlaybackTick is this view's listener callback.
     */
    private val visibleTimeTracker: VisibleTimeTracker
    private lateinit var feedItem: FeedItem
    private var overlayView: OverlayCustomizationView? = null
    /**
     * Holds every view that bind added to videoFrame, so the next bind can remove them before
     * adding its own.
     */
    private val overlayViews: MutableList<View> = mutableListOf()

    private val videoView: FLFlippableVideoView by bindView(R.id.storyboard_video_view)
    private val videoFrame: FrameLayout by bindView(R.id.storyboard_video_frame)

    val progressBar: ProgressBar by bindView(R.id.storyboard_progress_bar)
    val playButton: View by bindView(R.id.storyboard_video_play_button)

    init {
        visibleTimeTracker = VisibleTimeTracker(this)

        LayoutInflater.from(context).inflate(R.layout.item_storyboard_video, this)
        // Manual start for when autoplay is not allowed and the play button is shown.
        playButton.setOnClickListener {
            videoView.play()
        }
    }

    override val item: FeedItem
        get() = feedItem

    override fun setCarouselPageActive(active: Boolean) {
        val autoplay = AutoPlayUtil.isAutoPlayAllowed()
        this.videoView.setPageActive(active)
        this.videoView.setAutoPlay(autoplay)
        // With autoplay, the play button is always hidden and focus alone resumes or pauses.
        // Without autoplay, gaining focus only shows the button and hides the spinner, and
        // playback waits for a tap. In both cases, losing focus pauses the video and reports
        // metrics.
        if (autoplay) {
            playButton.visibility = GONE
            if (active) {
                videoView.resume()
            } else {
                videoView.pause()
                reportPlaybackMetrics()
            }
        } else {
            if (active) {
                playButton.visibility = VISIBLE
                progressBar.visibility = GONE
            } else {
                videoView.pause()
                reportPlaybackMetrics()
            }
        }
        // Passes the focus change on to the overlay, if this item has one.
        overlayView?.setCarouselPageActive(active)
    }

    // Sends the loop count and the watched time to the item's metric endpoints.
    private fun reportPlaybackMetrics() {
        feedItem.metricValues?.loops?.let {
            // Adds one to the view's loopCount, so a video that never looped is reported as 1 play
            // and two loops as 3. The counter is reset afterwards so the next report starts from
            // zero.
            val loopCount = (videoView.loopCount + 1).toLong()
            AdTracker.trackMetricValue(it, loopCount, feedItem.flintAd, false, null, false)
            videoView.resetLoopCount()
        }

        feedItem.metricValues?.playback_duration?.let {
            val totalWatchedTime = videoView.totalWatchedTime
            // Watched time is reported only when it is greater than 1.
            if (totalWatchedTime > 1) {
                AdTracker.trackMetricValue(it, totalWatchedTime, feedItem.flintAd, false, null, false)
            }
        }
    }

    override fun bind(section: Section, feedItem: FeedItem) {
        this.feedItem = feedItem

        // Removes the previous item's overlay from videoFrame before this item is set up.
        for (view in overlayViews) {
            videoFrame.removeView(view)
        }
        overlayViews.clear()
        overlayView = null
        // The duration reports start over for the new item.
        flags.fill(false)

        // The video URL is set only when autoplay is allowed.
        if (AutoPlayUtil.isAutoPlayAllowed()) {
            videoView.setVideoUrl(feedItem.customizerVideoUrl)
        }

        videoView.setLooping(true)

        val itemRenderHints = feedItem.itemRenderHints
        // Playback is muted when the item has no render hints or its hints ask for autoplay
        // without sound.
        videoView.setMuted(itemRenderHints == null || itemRenderHints.autoplayWithoutSound)

        if (feedItem.videoInfo != null) {
            // Only items with videoInfo get a click handler on the frame; for others the frame is
            // made non-clickable.
            videoFrame.setOnClickListener(FeedItemClickListener(feedItem))
        } else {
            videoFrame.isClickable = false
        }

        videoView.videoStateObservable.subscribe(object : LoggingObserver<FLFlippableVideoView.VideoStateMessage>() {
            override fun onNext(stateMessage: FLFlippableVideoView.VideoStateMessage) {
                // Messages without a state are ignored.
                val state = stateMessage.state ?: return
                when (state) {
                    FLFlippableVideoView.VideoState.Playing,
                    FLFlippableVideoView.VideoState.Paused,
                    FLFlippableVideoView.VideoState.Stopped,
                    FLFlippableVideoView.VideoState.Buffered -> {
                        progressBar.visibility = GONE
                    }
                    FLFlippableVideoView.VideoState.Preparing,
                    FLFlippableVideoView.VideoState.Buffering -> {
                        // The spinner stays hidden while the play button is showing, so the two
                        // never appear together.
                        if (playButton.visibility != VISIBLE) {
                            progressBar.visibility = VISIBLE
                        }
                    }
                    FLFlippableVideoView.VideoState.Error -> {
                        // Errors are reported, but the spinner and button are left as they are.
                        ErrorReporter.report(IllegalStateException("Error playing video"))
                    }
                    else -> {
                    }
                }
            }
        })

        videoView.setDurationCallback(object : FLFlippableVideoView.DurationCallback {
            override fun onDuration(durationMillis: Int) {
                trackVideoDuration(
                    durationMillis = durationMillis,
                    impressionValues = feedItem.metricValues,
                    adDuration = VastUtils.getDuration(feedItem.vast),
                    reportedFlags = flags,
                    addOnly = false,
                    isReplay = false
                )
            }
        })

        // An overlay is created only for a non-empty customization list; it is bound with index 0
        // and tracked in both overlayView and overlayViews.
        if (feedItem.overlayCustomizations?.isNotEmpty() == true) {
            val overlay = OverlayCustomizationView(context).apply {
                index = 0
                bind(section, feedItem)
            }
            videoFrame.addView(overlay)
            overlayViews.add(overlay)
            overlayView = overlay
        }
    }

    override fun onVisibilityChanged(visible: Boolean): Boolean {
        visibleTimeTracker.setVisible(visible)
        return visible
    }

    override fun onPlaybackTick(durationMillis: Long) {
        // Ticks send metrics only while this view's own visibility is VISIBLE.
        if (visibility == VISIBLE) {
            reportPlaybackMetrics()
        }
    }

    override fun setOnItemClickListener(index: Int, listener: View.OnClickListener) {
    }

    override val view: StoryboardVideoItemView
        get() = this

    override fun onDetached() {
    }

    override fun isFullWidth(): Boolean {
        return true
    }

    override fun isEnabledFor(index: Int): Boolean {
        return true
    }

    /**
     * Five report flags, passed to trackVideoDuration as reportedFlags and cleared on each bind.
     */
    private val flags = booleanArrayOf(false, false, false, false, false)

    /**
     * Records a click with AdTracker using the item's click value, tracking URLs and flint ad; it
     * does not open anything.
     */
    internal class FeedItemClickListener(private val item: FeedItem) : View.OnClickListener {
        override fun onClick(v: View) {
            AdTracker.trackClick(item.clickValue, item.clickTrackingUrls, item.flintAd, false)
        }
    }
}
