/*
 * Routes a tap on an item either to the video player or to the detail activity. The detail
 * activity is named by a class string and given the section id, item id and navigation origin as
 * extras.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.view.View
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.VideoLauncher

/** Opens an item of a section in the detail screen, a video item in the player (VideoLauncher). */
object ItemNavigation {
    /**
     * The section is given the item when it lacks it, so that the detail screen finds it there;
     * [openedFromBriefing] is passed on to that screen.
     */
    @JvmStatic
    fun open(item: FeedItem, section: Section, index: Int, activity: Activity?, openedFromBriefing: Boolean, view: View, navFrom: String) {
        // A video item with no activity falls through to the detail screen.
        if (item.isVideo && activity != null) {
            VideoLauncher.open(activity, section.remoteId, null, item, null, navFrom, openedFromBriefing)
            return
        }
        // The detail screen gets only ids, so the item must be in the section; the check stops it
        // being added twice.
        if (section.findItemById(item.id) == null) {
            section.addItems(listOf(item))
        }
        val context = activity ?: view.context
        context.startActivity(Intent().setComponent(ComponentName(context, "flipboard.activities.DetailActivity"))
            .putExtra("sid", section.remoteId)
            .putExtra("extra_current_item", item.id)
            .putExtra("flipboard_nav_from", navFrom)
            .putExtra("opened_from_briefing", openedFromBriefing))
    }
}
