/*
 * Sends a video's duration as the impression metric's value at most once per play, guarded by
 * reportedFlags[0].
 */
package flipboard.gui.board

import flipboard.model.AdMetricValues
import flipboard.service.AdTracker

/**
 * Reports a video's length once it is known: its impression metric with the length in ms (the VAST
 * ad's own when it gives one) as value, once a play (reportedFlags[0]); a replay reports again,
 * and addOnly only marks it reported.
 */
fun trackVideoDuration(durationMillis: Int, impressionValues: AdMetricValues?, adDuration: Int,
                       reportedFlags: BooleanArray, addOnly: Boolean, isReplay: Boolean) {
    // A replay clears every flag so the duration is reported again, and addOnly sets the flag
    // without sending. An ad duration of 15000 is sent in place of a measured 15300.
    if (isReplay) reportedFlags.fill(false)
    if (reportedFlags[0]) return
    reportedFlags[0] = true
    if (!addOnly && impressionValues != null) {
        val duration = if (adDuration > 0) adDuration else durationMillis
        AdTracker.trackMetricValue(impressionValues.impression, duration.toLong(), null, false, null, false)
    }
}
