/*
 * A row of item actions holding a single share label; bind attaches its handler for an item, and
 * setInverted recolors it.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.R
import flipboard.model.FeedItem
import flipboard.service.Section

/** The actions under an item, by index: 0 shares its link. Inverted, it is drawn light on dark. */
class ItemActionBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val share = TextView(context).apply {
        setText(R.string.item_action_share)
        // Padding is in raw pixels, not density-scaled units.
        setPadding(24, 16, 24, 16)
    }

    init {
        addView(share)
    }

    fun bind(section: Section, item: FeedItem) {
        // Each bind replaces the previous listener, so the label shares the item bound last.
        share.setOnClickListener {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, item.sourceURL)
            context.startActivity(Intent.createChooser(send, null))
        }
    }

    fun setInverted(inverted: Boolean) {
        share.setTextColor(if (inverted) Color.WHITE else Color.BLACK)
    }

    /**
     * Returns null for any index outside the children; only index 0 exists here.
     */
    fun getView(index: Int): View? = getChildAt(index)
}
