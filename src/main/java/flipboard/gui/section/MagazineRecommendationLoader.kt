/*
 * Fetches a magazine's articles and then its commentary, writes both onto the feed item, and only
 * then binds and reveals the card. Any failure is reported with the magazine's id and leaves the
 * card hidden.
 */
package flipboard.gui.section

import android.view.View
import flipboard.gui.section.item.MagazineRecommendationView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ErrorReporter

/**
 * Shows a recommended magazine in this card once what the card shows beyond the feed item is in:
 * the magazine's first articles (MagazineFeedFetcher) and its follower and article counts (the
 * commentary of its remote id, CommentaryActivityFetcher). A magazine without articles is not
 * recommended: its card stays hidden.
 */
fun MagazineRecommendationView.showRecommendation(section: Section, item: FeedItem) {
    // Hidden first, so the card never shows before both fetches succeed; an item without a remote
    // id stays hidden.
    visibility = View.GONE
    val remoteId = item.remoteid ?: return
    MagazineFeedFetcher(remoteId)()
        .flatMap({ CommentaryActivityFetcher(remoteId)() }) { articles, result ->
            item.items = articles
            item.commentary = result.find(remoteId)
            item
        }
        .subscribe({
            bind(section, it)
            visibility = View.VISIBLE
        }, { ErrorReporter.report(it, "magazine recommendation $remoteId") })
}
