/*
 * Error consumer that, on any failure, tracks the ad's ad_unsafe_position metrics if the ad has
 * that list; otherwise it does nothing.
 */
package flipboard.gui.section

import flipboard.service.AdTracker
import flipboard.service.AdManager.AdHolder

internal class AdUnsafePositionReporter(private val adHolder: AdHolder) : io.reactivex.functions.Consumer<Throwable> {
    override fun accept(e: Throwable) {
        adHolder.ad.metricValues?.ad_unsafe_position?.let { list ->
            AdTracker.trackMetric(list, adHolder.ad, false, false)
        }

    }
}
