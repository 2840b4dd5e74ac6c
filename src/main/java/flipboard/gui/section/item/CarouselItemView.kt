/*
 * Shows one carousel page for a configured section and opens that section when tapped. init builds
 * the view with the image filling it and the title over its bottom edge, and both children hand
 * their taps and long presses to forwarders that hold this view. Call bind for each section shown:
 * it loads the image, sets the title and replaces the page's click listener.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import app.R
import flipboard.gui.FLTextView
import flipboard.gui.section.SectionNavigator
import flipboard.model.ConfigSection
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader

/**
 * A carousel page: a section's image with its title over it. A tap or long press on either is
 * the page's own; a tap opens the section.
 */
class CarouselItemView(context: Context) : FrameLayout(context) {
    private val imageView = ImageView(context)
    private val titleView = FLTextView(context)

    init {
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.setBackgroundResource(R.color.carousel_image_placeholder)
        // Added before the title, so the title, which FrameLayout draws later, sits on top of the
        // image.
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        titleView.setTextColor(Color.WHITE)
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        for (child in listOf(imageView, titleView)) {
            child.setOnClickListener(CarouselClickForwarder(this))
            child.setOnLongClickListener(CarouselLongClickForwarder(this))
        }
    }

    fun bind(section: ConfigSection) {
        ImageLoader.with(context).load(section.imageURL).into(imageView)
        titleView.text = section.title
        // Each bind sets a new listener, so a tap opens the section bound last.
        setOnClickListener {
            // The remote id finds the user's section, or a new one with no feed type that is not
            // private is added, so repeated taps reuse one Section.
            val opened = FlipboardManager.getInstance().user
                .getOrCreateSection(section.remoteid, null, section.title, section.service, section.imageURL, false)
            SectionNavigator.from(opened).open(context, "carousel")
        }
    }
}
