/*
 * Places a received ad while holding the paginator's lock. Full page ads go straight to
 * handleFullPageAd. Native ads whose item passes the item filter become the pending ad and are
 * finished at once. The exception is MRAID items when an activity exists: those are first loaded
 * into an MraidItemView, and MraidLoadedCallback sets and finishes the pending ad afterwards.
 */
package flipboard.gui.section

import android.util.Log
import flipboard.activities.BaseActivity
import flipboard.gui.section.item.MraidItemView
import flipboard.service.AdManager
import flipboard.service.AdManager.AdHolder
import flipboard.service.FlipboardManager
import flipboard.util.ErrorReporter
import flipboard.util.Log2
import app.json.JsonSerializer

/**
 * Handles a received ad: full page ads are handed to the paginator right away, native ads become
 * the paginator's pending ad (MRAID ads only once their view has loaded).
 */
internal class AdPlacementAction(val paginator: Paginator, val adHolder: AdHolder) : () -> Unit {
    override fun invoke() {
        // Holding the paginator's monitor makes the pending-ad check and update here one step for
        // any other code locking the same object.
        synchronized(paginator) {
            if (!adHolder.ad.isNative) {
                val log = paginatorLog
                if (log.isEnabled) {
                    Log.d(if (log === Log2.main) Log2.tagPrefix else Log2.tagPrefix + ": " + log.name, "It's full page!")
                }
                val adLog = AdManager.log
                if (adLog.isEnabled) {
                    Log.i(if (adLog === Log2.main) Log2.tagPrefix else Log2.tagPrefix + ": " + adLog.name,
                            "full page ad received with offset ${adHolder.ad.min_pages_before_shown}")
                }
                paginator.handleFullPageAd()
            } else {
                val log = paginatorLog
                if (log.isEnabled) {
                    Log.d(if (log === Log2.main) Log2.tagPrefix else Log2.tagPrefix + ": " + log.name, "It's native!")
                }
                // Filtered native ads are dropped: nothing is placed and the pending ad is left
                // untouched.
                if (!FlipboardManager.instance.itemFilter.isFiltered(adHolder.ad.item, false)) {
                    if (paginator.getPendingAd() != null) {
                        // A still-pending ad is only reported, with both ads serialized to JSON;
                        // placement then goes on, and the new ad takes its place.
                        ErrorReporter.report(IllegalStateException("Trying to place a new ad when we still had an ad to place"),
                                "Existing ad is:\n ${JsonSerializer.toJson(paginator.getPendingAd()!!)}\n\n" +
                                        "New ad is:\n${JsonSerializer.toJson(adHolder.ad)}\n\n" +
                                        "Same: ${paginator.getPendingAd() === adHolder}")
                    }

                    val activity = paginator.activityProvider.invoke() as BaseActivity?
                    if (activity != null && adHolder.ad.item != null && adHolder.ad.item.isMraidAd()) {
                        val mraid = MraidItemView(activity)
                        // The ad becomes pending only when this callback fires after the view
                        // loads, not here.
                        mraid.setOnMraidViewLoaded(MraidLoadedCallback(this))
                        mraid.setItem(null, adHolder.ad.item)
                        adHolder.view = mraid
                    } else {
                        paginator.setPendingAd(adHolder)
                        paginator.finishPendingAd()
                    }
                }
            }
        }
    }
}
