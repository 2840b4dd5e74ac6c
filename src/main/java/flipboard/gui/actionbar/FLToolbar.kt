package flipboard.gui.actionbar

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import androidx.appcompat.widget.Toolbar
import app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ActivityUtil

/**
 * The app's toolbar: a navigation button and an item's actions.
 */
class FLToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Toolbar(context, attrs) {

    /**
     * Shows, when asked, "up" (back to the screen below) or "close" (for a screen with none below);
     * both leave the screen. navFrom, when given, is shown as where the user came from.
     */
    fun setupNavigation(show: Boolean, canGoUp: Boolean, navFrom: String?) {
        if (show) {
            setNavigationIcon(if (canGoUp) androidx.appcompat.R.drawable.abc_ic_ab_back_material else androidx.appcompat.R.drawable.abc_ic_clear_material)
            setNavigationContentDescription(if (canGoUp) R.string.nav_up else R.string.nav_close)
            setNavigationOnClickListener { ActivityUtil.findActivity(this)?.onBackPressed() }
        } else {
            navigationIcon = null
        }
        subtitle = navFrom
    }

    /**
     * Puts the item's actions in the menu: share its page and, with showSource, open the page in
     * the browser. An item without a page gets none.
     */
    fun setupItemActions(section: Section?, item: FeedItem?, canShare: Boolean, canReply: Boolean,
                         original: FeedItem?, navFrom: String?, showSource: Boolean) {
        menu.clear()
        val url = item?.sourceURL ?: return
        if (canShare) {
            menu.add(R.string.share).setOnMenuItemClickListener {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
                context.startActivity(Intent.createChooser(send, null))
                true
            }
        }
        if (showSource) {
            menu.add(R.string.open_source).setOnMenuItemClickListener {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                true
            }
        }
    }
}
