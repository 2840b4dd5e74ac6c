package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.core.app.ActivityOptionsCompat
import flipboard.activities.DetailActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.VideoLauncher

/** Opens a section's item: its video in the player, anything else in DetailActivity over the section. */
object ItemNavigation {
    /** index: the item's place where it was tapped, for the log; view: the tapped view, the screen grows from it. */
    @JvmStatic
    fun open(item: FeedItem, section: Section, index: Int, activity: Activity?, openedFromBriefing: Boolean, view: View, navFrom: String) {
        activity ?: return
        paginatorLog.info("open %s (%d) of %s", item.id, index, section.remoteId)
        if (item.isVideo) {
            VideoLauncher.open(activity, section.remoteId, null, item, null, navFrom, openedFromBriefing)
            return
        }
        val intent = Intent(activity, DetailActivity::class.java)
                .putExtra("sid", section.remoteId)
                .putExtra("extra_current_item", item.id)
                .putExtra("flipboard_nav_from", navFrom)
                .putExtra("opened_from_briefing", openedFromBriefing)
        activity.startActivity(intent, ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.width, view.height).toBundle())
    }
}
