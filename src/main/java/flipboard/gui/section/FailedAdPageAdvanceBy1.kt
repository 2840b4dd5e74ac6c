/*
 * On any error, moves the ad's target page one later, e.g. page 5 becomes 6.
 */
package flipboard.gui.section

import flipboard.service.AdManager.AdHolder

internal class FailedAdPageAdvanceBy1(private val adHolder: AdHolder) : io.reactivex.functions.Consumer<Throwable> {
    override fun accept(e: Throwable?) {
        adHolder.ad.setPage(adHolder.ad.getPage() + 1)
    }
}
