/*
 * Fills a tablet item toolbar with one item's title and its actions.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.FeedItem
import flipboard.service.Section

/** The bar under an item on tablets: its title and its actions. */
class SocialBarTablet(context: Context, attrs: AttributeSet?) : FLToolbar(context, attrs) {

    fun setItem(item: FeedItem, section: Section?, showSource: Boolean) {
        title = item.title
        setupItemActions(section, item, true, item.primaryItem.canReply, item, "detail", showSource)
        // Called after setupItemActions has rebuilt the menu, so the new items get their bar or
        // overflow placement.
        updateMenu()
    }
}
