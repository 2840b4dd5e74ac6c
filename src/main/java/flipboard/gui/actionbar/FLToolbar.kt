/*
 * A toolbar that each screen sets up through a series of calls. setupNavigation sets the
 * navigation button and subtitle, setupItemActions rebuilds the menu with share and open-source
 * actions for an item's URL, and setOriginSection adds or replaces a button that opens the item's
 * section. updateMenu then decides which items sit on the bar. It places only the items already
 * present, so it has to follow the other menu calls.
 */
package flipboard.gui.actionbar

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import app.R
import flipboard.gui.item.WebDetailView
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ActivityUtil

/**
 * The app's toolbar: a navigation button and an item's actions.
 */
open class FLToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Toolbar(context, attrs) {

    /**
     * Shows, when asked, "up" (back to the screen below) or "close" (for a screen with none below);
     * both leave the screen. navFrom, when given, is shown as where the user came from.
     */
    fun setupNavigation(show: Boolean, canGoUp: Boolean, navFrom: String?) {
        if (show) {
            setNavigationIcon(if (canGoUp) androidx.appcompat.R.drawable.abc_ic_ab_back_material else androidx.appcompat.R.drawable.abc_ic_clear_material)
            setNavigationContentDescription(if (canGoUp) R.string.nav_up else R.string.nav_close)
            // The click does nothing if the view's context leads to no activity.
            setNavigationOnClickListener { ActivityUtil.findActivity(this)?.onBackPressed() }
        } else {
            navigationIcon = null
        }
        // Set on every call, so a null navFrom clears an earlier subtitle.
        subtitle = navFrom
    }

    /**
     * Puts the item's actions in the menu: share its page and, with showSource, open the page in
     * the browser. An item without a page gets none.
     */
    fun setupItemActions(section: Section?, item: FeedItem?, canShare: Boolean, canReply: Boolean,
                         original: FeedItem?, navFrom: String?, showSource: Boolean) {
        // Cleared first so that repeated calls don't stack duplicate actions; a null item or URL
        // leaves the menu empty.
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

    /** Once the page has loaded, the toolbar shows its title. */
    fun bindWebDetailView(view: WebDetailView, section: Section?, navFrom: String?) {
        // Reads the web view's title once, at the time of the call; later title changes are not
        // picked up here.
        title = view.webView.title
    }

    /** Adds a button (titled title, else the section's title) that opens the section the item came from. */
    fun setOriginSection(section: Section, navFrom: String?, title: String?) {
        // Removing by the fixed id first makes a second call replace the button rather than add
        // another.
        menu.removeItem(ORIGIN_SECTION_MENU_ID)
        menu.add(Menu.NONE, ORIGIN_SECTION_MENU_ID, Menu.NONE, title ?: section.title ?: section.remoteId)
            .setOnMenuItemClickListener {
                SectionNavigator.from(section).open(context, navFrom ?: "detail")
                true
            }
    }

    /** Lays the menu out: its first two actions on the bar, the others in the overflow. */
    fun updateMenu() {
        for (i in 0 until menu.size()) {
            // With share, open source and the origin section, for example, the first two may show
            // on the bar when there is room and the origin button goes to the overflow.
            menu.getItem(i).setShowAsAction(if (i < 2) MenuItem.SHOW_AS_ACTION_IF_ROOM else MenuItem.SHOW_AS_ACTION_NEVER)
        }
    }

    companion object {
        const val SAVE_IMAGE_MENU_ID = 0x5a1e
        private const val ORIGIN_SECTION_MENU_ID = 0x5a1f
    }
}
