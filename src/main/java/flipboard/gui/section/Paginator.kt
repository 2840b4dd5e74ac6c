/*
 * Keeps the page list behind a section's flip view, inserting item pages from the section's events
 * and ad pages where AdManager asks. Every insert or removal changes pages and tells the listener
 * at the same index, so the two stay in step. start must run before stop, which clears its
 * subscriptions and destroys the ad manager.
 */
package flipboard.gui.section

import android.app.Activity
import android.graphics.Point
import android.view.View
import flipboard.app.flipview.FlipEvents
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.AdManager.AdHolder
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.Log2
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlin.jvm.internal.Ref

val paginatorLog: Log2 = Log2.create("paginator")

/** A page of a section: an item (an article, a full-page item, a native ad's item), or an ad's creative (item null). */
class SectionPage(val item: FeedItem?, val ad: AdHolder? = null)

/**
 * Turns a section's items into pages, one item a page, and tells the listener of each page added
 * or removed. Groups are expanded into their items; the "cache" placeholder shown until the first
 * items arrive is removed then; full-page items from the section's events go after the next page.
 * Once items are there, the section's ads (AdManager) are placed at their pages: a full-page ad at
 * once, a native ad when it has become the pending ad and its page exists. An ad page may not go
 * on the page read or the next one, beyond the pages or next to another ad: it then tries the next
 * page, then two further, and is reported (ad_unsafe_position) and dropped when still unsafe.
 */
class Paginator(private val section: Section, val activityProvider: () -> Activity?, private val listener: Listener) {
    interface Listener {
        fun pageAdded(index: Int, page: SectionPage)
        fun pageRemoved(index: Int)
    }

    val pages = ArrayList<SectionPage>()
    /** The page read: the one the last flip started from. */
    private var currentPage = 0
    private var pendingAd: AdHolder? = null
    /** The ad AdPlacementAction is placing. */
    private var receivedAd: AdHolder? = null
    private var adsStarted = false
    // Set in start; calling stop first throws.
    private lateinit var adManager: AdManager
    private val subscriptions = CompositeDisposable()

    /** Starts with the section's items (or the placeholder); flipView: the view showing the pages, whose flips move the page read. */
    fun start(flipView: View) {
        // The callback ignores the ad handed to it and asks for the next ad after the page being
        // read.
        adManager = AdManager.create(section.remoteId, null, AdManager.ViewSizeProvider { Point(flipView.width, flipView.height) }) { ad: AdHolder ->
            adManager.getNextAd(currentPage + 1, null, null)?.let {
                receivedAd = it
                AdPlacementAction(this, it).invoke()
            }
        }
        val items = section.items
        // An empty section gets one placeholder page whose item id is "cache"; ads don't start
        // until addItems runs.
        if (items.isEmpty()) add(0, SectionPage(FeedItem("loading").apply { id = "cache" })) else addItems(items)
        // Section events are moved to the main thread because their handlers change pages and the
        // view.
        val events = section.events().observeOn(AndroidSchedulers.mainThread())
        subscriptions.add(events.ofType(Section.Event.ItemsAdded::class.java)
                .doOnNext(CacheLoadConsumer(Ref.BooleanRef().apply { element = true }, this))
                .subscribe { addItems(it.items) })
        subscriptions.add(events.filter(FullPageItemFilter).subscribe {
            // Goes after the next page, or at the end: reading page 3 of 10 puts it at index 5;
            // with 4 pages, at 4.
            add(minOf(currentPage + 2, pages.size), SectionPage((it as Section.Event.FullPageItem).item))
        })
        subscriptions.add(FlipEvents.events().filter(FlipStartedFilter).filter { it.flipView === flipView }.subscribe {
            currentPage = it.flipView.currentViewIndex
            adManager.onPageShown(currentPage, pages[currentPage].ad?.ad, 0, null, null)
        })
    }

    fun stop() {
        subscriptions.clear()
        adManager.destroy()
    }

    private fun addItems(items: List<FeedItem>) {
        val filter = FlipboardManager.instance.itemFilter
        // Groups expand with a fresh ref on each call, filtered items drop out, and the rest are
        // appended.
        items.asSequence().flatMap(GroupExpander(Ref.ObjectRef())).filterNot { filter.isFiltered(it, true) }
                .forEach { add(pages.size, SectionPage(it)) }
        // Ads start only once, on the first batch of items.
        if (!adsStarted) {
            adsStarted = true
            adManager.start(currentPage, 0, 0, null)
        }
        finishPendingAd()
    }

    private fun add(index: Int, page: SectionPage) {
        pages.add(index, page)
        listener.pageAdded(index, page)
    }

    fun removeItemById(id: String) {
        // Ad-only pages have no item, so they never match; an unknown id does nothing.
        val index = pages.indexOfFirst { it.item?.id == id }
        if (index >= 0) {
            pages.removeAt(index)
            listener.pageRemoved(index)
        }
    }

    fun getPendingAd(): AdHolder? = pendingAd

    fun setPendingAd(adHolder: AdHolder) {
        pendingAd = adHolder
    }

    /** Places the pending ad once its page exists. */
    fun finishPendingAd() {
        val holder = pendingAd ?: return
        // An ad for page 5 is placed once 5 pages exist, inserted at the end; with 4 pages it
        // keeps waiting.
        if (holder.ad.page <= pages.size) {
            pendingAd = null
            placeAd(holder)
        }
    }

    fun handleFullPageAd() {
        placeAd(receivedAd ?: return)
    }

    private fun placeAd(holder: AdHolder) {
        // The page is read on every run, so each retry uses the ad's page as it stands then.
        val place = Completable.fromAction {
            val page = holder.ad.page
            // Reading page 3 of 10: page 4 fails as too close; page 5 passes if indices 4 and 5
            // hold no ad; 11 fails as past the end; 10 appends.
            check(page > currentPage + 1 && page <= pages.size && pages[page - 1].ad == null && pages.getOrNull(page)?.ad == null) {
                "unsafe position $page for ad ${holder.ad.ad_id}"
            }
            add(page, SectionPage(if (holder.ad.isNative) holder.ad.item else null, holder))
        }
        // Three attempts in all: the first two failures run their handlers, and only the third
        // reaches the reporter. fromAction runs on the subscribing thread, so placing happens
        // inside placeAd.
        place.doOnError(FailedAdPageAdvanceBy1(holder))
                .onErrorResumeNext { place.doOnError(FailedAdPageAdvanceBy2(holder)) }
                .onErrorResumeNext { place }
                .subscribe({}, AdUnsafePositionReporter(holder))
    }
}
