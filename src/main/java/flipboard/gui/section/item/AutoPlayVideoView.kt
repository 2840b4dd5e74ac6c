/*
 * Shows a feed item as a black card whose media area is either an inline video with a progress
 * spinner or, when autoplay is not allowed, a still preview image with a play button that forwards
 * its clicks to the card. bind stores the item, fills the title, attribution and action bar, picks
 * which of the two media modes is visible, and subscribes to the video's state stream to toggle
 * the spinner. onMeasure reads the bound item for its aspect ratio, so bind must run before the
 * first measure pass. onMeasure fits the media below topOffset and the action bar's height and
 * hides title and attribution when they no longer fit; onLayout then stacks media, title and
 * attribution, centred above the action bar. Carousel activation and startAutoPlay switch autoplay
 * on the video view only while allowAutoPlay holds.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.toolbox.recycler.ViewProvider
import app.cache.getColorCompat
import app.cache.setTextOrHide
import app.rx.LoggingObserver
import flipboard.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.PageLayoutView
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.CarouselPage
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.AutoPlayUtil
import flipboard.util.ImageLoader
import flipboard.util.ErrorReporter

/**
 * A view that displays a video that autoplays in-line.
 */
class AutoPlayVideoView constructor(context: Context) :
        PageLayoutView(context), CarouselPage, ItemPresenter, ViewProvider {
    private val videoView by bindView<FLFlippableVideoView>(R.id.autoplay_video_view)
    private val titleTextView by bindView<TextView>(R.id.autoplay_video_title)
    private val publisherAttributionView by bindView<AttributionPublisher>(R.id.autoplay_video_publisher)
    private val previewImageView by bindView<FLMediaView>(R.id.autoplay_video_image)
    private val progressBar by bindView<ProgressBar>(R.id.autoplay_progress_bar)
    private val playButton by bindView<ImageView>(R.id.autoplay_play_button)
    private val itemActionBar by bindView<ItemActionBar>(R.id.autoplay_video_action_bar)
    private val itemSpace by bindDimen(R.dimen.item_space)
    /**
     * Set only by bind; onMeasure reads it, so measuring before bind throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var item: FeedItem
    /**
     * Space kept free at the top of the content, set by setTopOffset; both onMeasure and onLayout
     * start content below it, and the new value takes effect on the next pass.
     */
    private var topOffset: Int = 0
    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    /**
     * The stored flag can only veto autoplay: every read also asks
     * AutoPlayUtil.isAutoPlayAllowed(), so the result can change between bind and later calls
     * without this field being written.
     */
    var allowAutoPlay = true
        get() = field && AutoPlayUtil.isAutoPlayAllowed()

    init {
        // Inflating into this view attaches the layout's children to it, and playButton is used on
        // the next line, so the inflate has to come first.
        LayoutInflater.from(context).inflate(R.layout.item_autoplay_video, this)

        // Forward play button clicks to this view.
        playButton.setOnClickListener(AutoPlayClickForwarder(this))
    }

    /**
     * The bounds are converted to this view's own coordinates, so right and bottom become width
     * and height minus padding.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val ll = paddingLeft
        val tt = paddingTop
        val rr = r - l - paddingRight
        val bb = b - t - paddingBottom

        val contentTop = tt + topOffset

        // Action bar at the bottom of the card
        var contentBottom = bb
        // layoutBottom's return value is the height it used, so contentBottom moves up past the
        // action bar.
        contentBottom -= LayoutHelper.layoutBottom(itemActionBar, contentBottom, ll, rr, Gravity.CENTER)

        // Media height; the progress bar and play button are overlaid on it
        val previewHeight = Math.max(LayoutHelper.heightOf(videoView), LayoutHelper.heightOf(previewImageView))

        // Measure the inner group containing the media, play button, attribution, and title.
        // center it in the remaining space.
        val innerHeight = previewHeight + titleTextView.maxHeight + LayoutHelper.heightOf(publisherAttributionView)
        // Centres the group in the space between contentTop and the action bar, using the title's
        // maximum height rather than its measured one. For example, contentTop 0, contentBottom
        // 1000 and innerHeight 600 give 500 - 300 + 0 = 200, so the group spans 200 to 800.
        val autoplayTop = (contentBottom - contentTop) / 2 - innerHeight / 2 + contentTop

        // Image and video share the same top; bind makes only one of them visible.
        LayoutHelper.layoutAt(previewImageView, autoplayTop, ll, rr, Gravity.CENTER)
        LayoutHelper.layoutAt(videoView, autoplayTop, ll, rr, Gravity.CENTER)
        // The spinner and play button get the whole media box, which places them over the media.
        LayoutHelper.layoutBox(progressBar, ll, autoplayTop, rr, autoplayTop + previewHeight)
        LayoutHelper.layoutBox(playButton, ll, autoplayTop, rr, autoplayTop + previewHeight)

        // The title goes straight under the media; the height layoutAt returns is added so the
        // attribution starts below the title.
        var autoplayBottom = autoplayTop + previewHeight

        // Title
        autoplayBottom += LayoutHelper.layoutAt(titleTextView, autoplayBottom, ll, rr, Gravity.START)

        // Attribution
        LayoutHelper.layoutAt(publisherAttributionView, autoplayBottom, ll, rr, Gravity.START)
    }

    /**
     * Measures in content coordinates: the media is given the widest box that keeps the item's
     * aspect ratio and fits below topOffset and the action bar's height, then title and
     * attribution are kept only while they still fit under it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wSize = MeasureSpec.getSize(widthMeasureSpec)

        val hSize = MeasureSpec.getSize(heightMeasureSpec)

        // Measure inner space
        val tt = 0
        // rr is the content width and bb the content height; tt is 0 because measurement starts at
        // the top of the content box.
        val rr = wSize - paddingLeft - paddingRight
        val bb = hSize - paddingTop - paddingBottom

        // Content starts below the top offset.
        val contentTop = tt + topOffset

        // Measure the overlays and the action bar first
        measure(progressBar, widthMeasureSpec, heightMeasureSpec)
        measure(playButton, widthMeasureSpec, heightMeasureSpec)
        measure(itemActionBar, widthMeasureSpec, heightMeasureSpec)

        // Remaining Content Space
        val mediaTop = contentTop + LayoutHelper.heightOf(itemActionBar)

        // Measure the VideoView or thumbnail size so it maintains the aspect ratio
        val aspectRatio = (if (item.width != 0 && item.height != 0)
            item.width.toDouble() / item.height
        else
            16.0 / 9)
        // With rr 1080 and no item size, the ratio is 16/9 and mediaHeight is 1080 / 1.777… = 607.
        val mediaHeight = (rr / aspectRatio).toInt()
        val remainingHeight = bb - mediaTop

        // Shrink the media box when it does not fit into the remaining height.
        val mediaWidth = if (mediaHeight > remainingHeight) (remainingHeight * aspectRatio).toInt() else rr
        // If only 500 pixels remain, the media becomes 888 × 500 (500 × 16/9, truncated) instead
        // of 1080 × 607, keeping the ratio.
        val fittedMediaHeight = if (mediaHeight > remainingHeight) remainingHeight else mediaHeight

        measure(videoView,
                MeasureSpec.makeMeasureSpec(mediaWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(fittedMediaHeight, MeasureSpec.EXACTLY))

        measure(previewImageView,
                MeasureSpec.makeMeasureSpec(mediaWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(fittedMediaHeight, MeasureSpec.EXACTLY))

        // nextTop is the running bottom edge used to test whether the next view still fits above
        // bb.
        var nextTop = mediaTop
        nextTop += fittedMediaHeight

        // Reset on every pass so that GONE from an earlier, smaller measure does not stick; an
        // empty title stays hidden as bind left it.
        titleTextView.visibility = if (item.title.isNullOrEmpty()) View.GONE else View.VISIBLE
        publisherAttributionView.visibility = View.VISIBLE

        // Title and attribution are measured only if space is left below the media; else both hide.
        if (nextTop < bb) {
            measure(titleTextView, widthMeasureSpec, heightMeasureSpec)
            nextTop += LayoutHelper.heightOf(titleTextView)
            // If the title overflows, the attribution has no room either, so both are hidden.
            if (nextTop > bb) {
                // hide the attribution and title when there is no room for them
                titleTextView.visibility = View.GONE
                publisherAttributionView.visibility = View.GONE
            } else {
                measure(publisherAttributionView, widthMeasureSpec, heightMeasureSpec)
                nextTop += LayoutHelper.heightOf(publisherAttributionView)
                // Here the title fits but the attribution does not, so only the attribution is
                // hidden.
                if (nextTop > bb)
                    publisherAttributionView.visibility = View.GONE
            }
        } else {
            titleTextView.visibility = View.GONE
            publisherAttributionView.visibility = View.GONE
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * The page-active state always reaches the video view; autoplay and play/pause are only
     * touched when allowAutoPlay is true.
     */
    override fun setCarouselPageActive(active: Boolean) {
        videoView.setPageActive(active)
        if (allowAutoPlay) {
            videoView.setAutoPlay(active)
            if (active)
                videoView.play()
            else
                videoView.pause()
        }
    }

    /**
     * Fills the card for one item; each call subscribes a new observer to the video's state
     * stream.
     */
    override fun bind(section: Section, item: FeedItem) {
        this.item = item

        // Pads all four sides by the item_space dimension only when the manager asks for padded
        // items.
        if (FlipboardManager.instance.shouldPadItems()) {
            setPadding(itemSpace, itemSpace, itemSpace, itemSpace)
        }

        setBackgroundColor(Color.BLACK)

        titleTextView.setTextOrHide(item.title)

        publisherAttributionView.bind(section, item)

        itemActionBar.bind(section, item)
        itemActionBar.setInverted(true)

        // The preview gets a dark gray background, also used as the loading placeholder, so an
        // item without an image shows a plain gray box.
        val image = item.availableImage
        previewImageView.setBackgroundColor(context.getColorCompat(R.color.gray_dark))
        if (image != null) {
            ImageLoader.with(context).apply { placeholder(R.color.gray_dark) }.load(image).into(previewImageView)
        }
        // The four views form two exclusive pairs: video and spinner while autoplay is allowed,
        // preview image and play button otherwise.
        videoView.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        progressBar.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        previewImageView.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE
        playButton.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE

        if (allowAutoPlay) {
            // Auto play inline video clips if allowed.
            val autoPlayVideoUrl = item.videoClipURL ?: item.h264URL
            videoView.setVideoUrl(autoPlayVideoUrl)
        }
        videoView.pausePlayback(false)
        videoView.videoStateObservable.subscribe(object : LoggingObserver<FLFlippableVideoView.VideoStateMessage>() {
            override fun onNext(videoStateMessage: FLFlippableVideoView.VideoStateMessage) {
                // Settled states hide the spinner, loading states show it, and an error is
                // reported without changing the spinner.
                when (videoStateMessage.state) {
                    FLFlippableVideoView.VideoState.Playing, FLFlippableVideoView.VideoState.Paused, FLFlippableVideoView.VideoState.Stopped, FLFlippableVideoView.VideoState.Buffered ->
                        progressBar.visibility = View.GONE
                    FLFlippableVideoView.VideoState.Buffering, FLFlippableVideoView.VideoState.Preparing ->
                        progressBar.visibility = View.VISIBLE
                    FLFlippableVideoView.VideoState.Error ->
                        ErrorReporter.report(IllegalStateException("Error playing video"))
                    else -> Unit
                }
            }
        })
    }

    /**
     * Only action 0 gets the listener; any other id is ignored, as is a null view from the action
     * bar.
     */
    override fun setActionClickListener(id: Int, onClickListener: View.OnClickListener) {
        // Only action 0 gets a listener here
        if (id == 0) {
            val view = itemActionBar.getView(id)
            view?.setOnClickListener(onClickListener)
        }
    }

    /**
     * Only stores the offset and always returns true; it takes effect on the next measure and
     * layout pass.
     */
    override fun setTopOffset(topOffset: Int): Boolean {
        this.topOffset = topOffset
        return true
    }

    /**
     * Autoplay is switched on only outside storyboard groups and when allowed; the return value
     * always echoes interacted.
     */
    override fun startAutoPlay(interacted: Boolean): Boolean {
        val group = item.parentGroup
        // Don't start autoplay for items inside a storyboard group.
        if ((group == null || !group.isStoryBoard) && allowAutoPlay) {
            videoView.setAutoPlay(true)
        }

        return interacted
    }

    override fun canStoryView(): Boolean {
        return true
    }

    /**
     * The provided view is this card itself.
     */
    override val view: AutoPlayVideoView
        get() = this
}
