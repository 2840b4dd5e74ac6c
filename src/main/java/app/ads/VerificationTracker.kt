/*
 * Reports an ad video's lifecycle to verification vendors through AdTracker.trackUrls, with one
 * call per event carrying the event name and any extra parameters as a map. Events are dropped
 * unless start() has been called and release() has not, so sessionStart and sessionFinish bracket
 * everything else. Callers map the player's callbacks onto these methods, and create() treats a
 * null URL list as empty.
 */
package app.ads

import android.app.Activity
import android.view.View
import flipboard.service.AdTracker

/**
 * Tells an ad's verification vendors what happens to its video: each event goes to each vendor's
 * URL as `event=<name>`, from start() until release().
 */
class VerificationTracker private constructor(
    private val adView: View,
    private val activity: Activity,
    private val vendorUrls: List<String>
) {
    private var active = false

    fun start() {
        active = true
        // viewable is true only when the ad view and all its ancestors are shown and the
        // activity's window has focus.
        send("sessionStart", "viewable" to (adView.isShown && activity.hasWindowFocus()).toString())
    }

    /** Quarter 0..4 of the video reached; the start carries the duration and the player volume. */
    fun onProgress(quarter: Int, durationMs: Int, volume: Float) {
        // Quarter 0 sends start with its extra parameters; quarters 1 to 4 index QUARTERS, so 2
        // sends midpoint.
        if (quarter == 0) send("start", "duration" to "$durationMs", "volume" to "$volume") else send(QUARTERS[quarter])
    }

    fun onPause() = send("pause")

    fun onResume() = send("resume")

    fun onBufferingComplete(complete: Boolean) = send(if (complete) "bufferFinish" else "bufferStart")

    fun onClose() = send("skipped")

    fun release() {
        // sessionFinish is sent before active is cleared; in the other order, send() would drop
        // it.
        send("sessionFinish")
        active = false
    }

    private fun send(event: String, vararg params: Pair<String, String>) {
        if (active) AdTracker.trackUrls(vendorUrls, mapOf("event" to event, *params))
    }

    companion object {
        /** The VAST names of the quarter events, 0 to 100 percent. */
        @JvmField
        val QUARTERS = arrayOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete")

        fun create(rootView: View, activity: Activity, vendorUrls: List<String>?) =
            VerificationTracker(rootView, activity, vendorUrls.orEmpty())
    }
}
