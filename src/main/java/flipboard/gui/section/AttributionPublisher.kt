/*
 * Fills a text view with an item's site domain, falling back to the author's display name when the
 * item has no domain.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import flipboard.model.FeedItem
import flipboard.service.Section

/** Who published an item: its web site, else its author. */
class AttributionPublisher(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    fun bind(section: Section, item: FeedItem) {
        text = item.sourceDomain ?: item.authorDisplayName
    }
}
