/*
 * Binds an article to its image, title and caption views. Taps open the item through
 * ItemNavigation, long presses share its link, and a view is reported through
 * sectionViewUsageTracker, when set, once its page becomes active. bind must run before
 * setCarouselPageActive, since item and section are lateinit.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.R
import app.cache.setTextOrHide
import flipboard.gui.bindView
import flipboard.gui.section.CarouselPage
import flipboard.gui.section.ItemNavigation
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ActivityUtil
import flipboard.util.ImageLoader

/**
 * An article's page: its image, title and caption. A tap on it or a child opens the item, a long
 * press shares its link; while its page is shown it counts as viewed (sectionViewUsageTracker).
 */
class ArticleItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ItemPresenter, CarouselPage {
    private val imageView by bindView<ImageView>(R.id.article_image)
    private val titleView by bindView<TextView>(R.id.article_title)
    private val textView by bindView<TextView>(R.id.article_text)
    override lateinit var item: FeedItem
    private lateinit var section: Section
    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    override fun bind(section: Section, item: FeedItem) {
        this.section = section
        this.item = item
        titleView.text = item.title
        textView.setTextOrHide(item.caption)
        val url = item.image?.bestUrl
        // An item without an image hides the image view so the text takes its space.
        if (url != null) ImageLoader.with(context).load(url).into(imageView) else imageView.visibility = View.GONE
        for (child in listOf(imageView, titleView, textView)) {
            child.setOnClickListener(ViewClickForwarder(this))
            child.setOnLongClickListener(ViewLongClickForwarder(this))
        }
        // findActivity may give null, in which case ItemNavigation starts from this view's
        // context.
        setOnClickListener { ItemNavigation.open(item, section, 0, ActivityUtil.findActivity(this), false, this, NAV_FROM) }
        setOnLongClickListener {
            val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, item.sourceURL)
            context.startActivity(Intent.createChooser(share, item.title))
            // Returning true consumes the long press, so no click follows.
            true
        }
    }

    override val view: View
        get() = this

    override fun setCarouselPageActive(active: Boolean) {
        // Only activation counts, and the tracker drops repeats.
        if (active) sectionViewUsageTracker?.trackItemView(section, item, NAV_FROM, "article")
    }

    companion object {
        /**
         * SectionFragment also passes this for its video and loading pages.
         */
        const val NAV_FROM = "section"
    }
}
