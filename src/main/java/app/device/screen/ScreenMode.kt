/*
 * Computes the current layout mode from the app context's configuration as a size base plus an
 * orientation offset.
 */
package app.device.screen

import android.content.res.Configuration
import flipboard.service.FlipboardManager

/**
 * The screen's layout mode: 2 for a phone in landscape, 3 in portrait, 4 for a tablet (smallest
 * width 600 dp or more) in landscape, 5 in portrait.
 */
object ScreenMode {
    @JvmStatic
    fun current(): Int {
        val config = FlipboardManager.getInstance().context.resources.configuration
        val size = if (config.smallestScreenWidthDp >= 600) 4 else 2
        // Any orientation but landscape counts as portrait; a 720 dp tablet in portrait gives 4 +
        // 1 = 5.
        return size + if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) 0 else 1
    }
}
