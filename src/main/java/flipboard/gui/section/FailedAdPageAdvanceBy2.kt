/*
 * On any error, moves the ad's target page two later, e.g. page 5 becomes 7.
 */
package flipboard.gui.section

import flipboard.service.AdManager.AdHolder

internal class FailedAdPageAdvanceBy2(private val adHolder: AdHolder) : io.reactivex.functions.Consumer<Throwable> {
    override fun accept(e: Throwable) {
        adHolder.ad.setPage(adHolder.ad.getPage() + 2)
    }
}
