/*
 * RecyclerView adapter showing a fixed list of feed items, one row per item in list order, each
 * with its title, source domain and, in some screen modes, a preview image. onCreateViewHolder
 * inflates a row and hands it the context and section; onBindViewHolder passes the item at that
 * position to the holder's bind, which fills the row and sets a click handler that opens the item
 * within the section.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.device.screen.ScreenMode
import flipboard.R
import flipboard.gui.FLTextView
import flipboard.gui.section.ItemNavigation
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import flipboard.util.ActivityUtil
import flipboard.util.ImageLoader

class MagazineContentsAdapter(
        private val context: Context,
        private val section: Section,
        private val articlesInMagazine: List<FeedItem>) :
    RecyclerView.Adapter<MagazineContentsAdapter.ArticleViewHolder>() {
    override fun onBindViewHolder(holder: ArticleViewHolder, position: Int) {
        holder.bind(articlesInMagazine[position])
    }

    override fun getItemCount(): Int {
        return articlesInMagazine.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.magazine_contents_item_view, parent, false)
        return ArticleViewHolder(view, context, section)
    }

    class ArticleViewHolder(itemView: View, private val context: Context, val section: Section) :
        RecyclerView.ViewHolder(itemView) {
        private val tileImageView: ImageView
        private val titleView: FLTextView
        private val publisherView: FLTextView
        private val articlesLayout: ConstraintLayout

        /**
         * In screen modes other than 3 and 5, the image's visibility is not changed here, so it
         * stays as the layout or an earlier bind set it.
         */
        fun bind(feedItem: FeedItem) {
            // The preview image is only shown for screen modes 3 and 5
            when (ScreenMode.current()) {
                3, 5 ->
                    tileImageView.apply {
                        visibility = View.VISIBLE
                        ImageLoader.with(this@ArticleViewHolder.context).load(feedItem.imageUrl).into(this)
                    }
            }
            titleView.text = feedItem.title
            publisherView.text = feedItem.sourceDomain
            // Clicking does nothing when toValidItem returns null; otherwise the valid item opens
            // from the activity that hosts the row.
            articlesLayout.setOnClickListener { view ->
                feedItem.toValidItem()?.let {
                    val activity = ActivityUtil.findActivity(articlesLayout)
                    ItemNavigation.open(it, section, 0, activity, false, view, "follow_discovery")
                }
            }
        }

        /**
         * The four lookups assume these ids exist in the row layout that onCreateViewHolder
         * inflates.
         */
        init {
            tileImageView = itemView.findViewById(R.id.article_preview_tile)
            titleView = itemView.findViewById(R.id.article_preview_title)
            publisherView = itemView.findViewById(R.id.publisher_name)
            articlesLayout = itemView.findViewById(R.id.articles_in_magazine)
        }
    }
}
