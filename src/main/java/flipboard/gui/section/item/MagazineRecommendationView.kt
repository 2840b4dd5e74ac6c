/*
 * Renders one recommended-magazine card. bind resolves the item's remote id to a user section,
 * fills the tile image, title, byline and follower/article line, sets the experiment-dependent
 * framing text, and builds a horizontal preview list of the magazine's items. Every child lookup
 * goes through findCachedView, which keeps findViewById results in viewCache so later binds of a
 * recycled card skip the tree search. bind must run before item or onVisibilityChanged, because
 * both read the lateinit feedItem and section that it assigns.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.R
import app.experiments.home.HomeCarouselExperiment
import app.toolbox.formatString
import app.toolbox.recycler.ViewProvider
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.section.MetricFormatter
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import java.util.Locale

class MagazineRecommendationView(context: Context) : ConstraintLayout(context), ItemPresenter, ViewProvider {
    private lateinit var feedItem: FeedItem
    private lateinit var section: Section

    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    /**
     * Created on the first findCachedView miss; maps a view id to the child found for it, and
     * entries stay for the life of the card.
     */
    private var viewCache: MutableMap<Int, View>? = null

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.magazine_recommendation_card_phone_view, this)
    }

    override fun bind(sect: Section, feedItem: FeedItem) {
        this.feedItem = feedItem
        this.section = sect

        // Null when the item has no remote id, in which case the follow button and the image click
        // handler below are not touched.
        val magazineSection = feedItem.remoteid?.let { remoteId ->
            FlipboardManager.getInstance().getUser().getOrCreateSection(
                remoteId,
                feedItem.feedType,
                feedItem.title,
                feedItem.service,
                feedItem.imageUrl,
                false
            )
        }

        // Takes the first metric whose type is "follower"; with no such metric the text is null
        // when it reaches the attribution format.
        val followersText = feedItem.commentary.profileMetrics.find { it.type == "follower" }?.let {
            MetricFormatter.formatFollowers(context, it)
        }

        val articlesText = feedItem.commentary.profileMetrics.find { it.type == "articles" }?.let {
            MetricFormatter.formatArticles(context, it)
        }

        // The title is upper-cased with the device's default locale; a null title gives null text.
        ImageLoader.with(context).load(feedItem.imageUrl).into(findCachedView(R.id.magazine_tile_image) as FLMediaView)
        (findCachedView(R.id.magazine_tile_title) as TextView).text = feedItem.title?.toUpperCase(Locale.getDefault())
        (findCachedView(R.id.magazine_by_line) as TextView).text =
            context.getString(R.string.toc_magazine_byline).formatString(feedItem.authorDisplayName)
        (findCachedView(R.id.magazine_attribution) as TextView).text =
            context.getString(R.string.publisher_author_attribution_format).formatString(followersText, articlesText)

        bindFramingText()

        if (magazineSection != null) {
            (findCachedView(R.id.follow_magazine_button) as FollowButton).apply {
                setSection(magazineSection)
                setFrom("follow_discovery")
            }

            (findCachedView(R.id.magazine_tile_image) as FLMediaView).apply {
                setOnClickListener {
                    SectionNavigator.from(magazineSection)
                        .open(context, "follow_discovery")
                }
            }
        }

        (findCachedView(R.id.magazine_content_preview_recycler_view) as RecyclerView).apply {
            // A new adapter is built on every bind, and a null items list gives an empty preview.
            adapter = MagazineContentsAdapter(
                context = context,
                section = section,
                articlesInMagazine = feedItem.items ?: emptyList()
            )
        }

        (findCachedView(R.id.magazine_content_preview_recycler_view) as RecyclerView).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        }

        // Read in pixels from resources and handed to SpacingDecoration as the gap between preview
        // items.
        val spacing = resources.getDimensionPixelSize(R.dimen.item_space)
        (findCachedView(R.id.magazine_content_preview_recycler_view) as RecyclerView).apply {
            // A recycled card keeps the decoration of its first bind.
            if (itemDecorationCount == 0) addItemDecoration(SpacingDecoration(spacing))
        }
    }

    // Variants 3 and 4 show the default framing, 5 and 6 the reason tag; others leave the text as is.
    private fun bindFramingText() {
        when (HomeCarouselExperiment.getVariant()) {
            3 -> {
                (findCachedView(R.id.magazine_rec_framing_header) as FLTextView).apply {
                    text = context.getString(R.string.topic_rec_card_value_prop_header)
                }
                (findCachedView(R.id.magazine_rec_framing_subheader) as FLTextView).apply {
                    text = context.getString(R.string.magazine_recommendation_default_framing_subheader)
                }
            }
            4 -> {
                (findCachedView(R.id.magazine_rec_framing_header) as FLTextView).apply {
                    text = context.getString(R.string.topic_rec_card_value_prop_header)
                }
                (findCachedView(R.id.magazine_rec_framing_subheader) as FLTextView).apply {
                    text = context.getString(R.string.magazine_recommendation_default_framing_subheader)
                }
            }
            5, 6 -> {
                (findCachedView(R.id.magazine_rec_framing_header) as FLTextView).apply {
                    // A reason text of "travel" gives the format "#travel"; a null reason still
                    // gives the bare "#".
                    text =
                        context.getString(R.string.magazine_recommendation_test_framing_header_format)
                            .formatString("#${feedItem.reason?.text.orEmpty()}")
                }
                (findCachedView(R.id.magazine_rec_framing_subheader) as FLTextView).apply {
                    text = context.getString(R.string.magazine_recommendation_test_framing_subheader)
                }
            }
        }
    }

    override val item: FeedItem
        get() = feedItem

    /**
     * Logs an impression only when the card becomes visible; hiding it logs nothing, and the
     * return value just echoes the flag.
     */
    override fun onVisibilityChanged(visible: Boolean): Boolean {
        if (visible) {
            sectionViewUsageTracker?.trackItemView(
                section,
                feedItem,
                "pageboxCarousel",
                "recommended_topic_magazines_single"
            )
        }
        return visible
    }

    override fun setOnItemClickListener(index: Int, listener: View.OnClickListener) {
    }

    override val view: View
        get() = this

    override fun isFullWidth(): Boolean {
        return false
    }

    /**
     * Returns the cached child if there is one; otherwise calls findViewById and stores the result
     * under the id before returning it.
     */
    fun findCachedView(id: Int): View {
        return viewCache?.get(id) ?: findViewById<View>(id).apply {
            if (viewCache == null) {
                viewCache = mutableMapOf()
            }
            viewCache?.put(id, this)
        }
    }

    override fun isEnabledFor(index: Int): Boolean {
        return false
    }

    /**
     * Puts spacing on the left of every preview item except the one at adapter position 0. With
     * spacing 8, the items at positions 1, 2, … each get an 8 px gap before them, and the first
     * item sits flush.
     */
    class SpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            if (parent.getChildAdapterPosition(view) != 0) {
                outRect.left = spacing
            }
        }
    }
}
