/*
 * When invoked, calls fetchFeed for the remote id with the argument 10, drops responses whose
 * stream is null or empty, and emits each remaining stream as a list of feed items.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import toolbox.rx.withSchedulers

internal class MagazineFeedFetcher(private val remoteId: String) : () -> io.reactivex.Observable<List<FeedItem>> {
    override fun invoke(): io.reactivex.Observable<List<FeedItem>> {
        return FlipboardManager.instance.api.service
                .fetchFeed(remoteId, 10)
                .withSchedulers()
                .filter(NonEmptyStreamFilter)
                .flatMap(StreamItemsMapper)
    }
}
