/*
 * Starts the app's own launch activity for a section; instances are made only through from.
 */
package flipboard.gui.section

import android.content.Context
import flipboard.service.Section

/**
 * Opens a section in the app's section screen: its launcher activity, given the section's remote
 * id ("sid") and where it was opened from ("flipboard_nav_from").
 */
class SectionNavigator private constructor(private val section: Section) {
    fun open(context: Context, navFrom: String) {
        // Returns without opening anything when the package has no launch intent.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        context.startActivity(intent.putExtra("sid", section.remoteId).putExtra("flipboard_nav_from", navFrom))
    }

    companion object {
        @JvmStatic
        fun from(section: Section) = SectionNavigator(section)
    }
}
