/*
 * Reads the autoplay preference from the shared preferences, treating a missing key as allowed.
 */
package flipboard.util

import flipboard.service.FlipboardManager

/** Whether videos in the feed play by themselves: the user's setting "autoplay_videos", on unless turned off. */
object AutoPlayUtil {
    @JvmStatic
    fun isAutoPlayAllowed(): Boolean = FlipboardManager.instance.sharedPreferences.getBoolean("autoplay_videos", true)
}
