/*
 * Shows one of an item's overlay texts in white at the bottom, visible only while its carousel
 * page is active. Set index before bind.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import flipboard.gui.section.CarouselPage
import flipboard.model.FeedItem
import flipboard.service.Section

/** The text of one of an item's overlay customizations (index), over its video while its page is active. */
class OverlayCustomizationView(context: Context) : AppCompatTextView(context), CarouselPage {
    var index = 0

    init {
        gravity = Gravity.BOTTOM
        setTextColor(Color.WHITE)
        setPadding(24, 24, 24, 24)
    }

    fun bind(section: Section, item: FeedItem) {
        // index must lie within the item's overlay list; an index past its end throws
        // IndexOutOfBoundsException.
        text = item.overlayCustomizations[index].text
    }

    override fun setCarouselPageActive(active: Boolean) {
        // INVISIBLE rather than GONE keeps the view's space, so switching pages doesn't change the
        // layout.
        visibility = if (active) VISIBLE else INVISIBLE
    }
}
