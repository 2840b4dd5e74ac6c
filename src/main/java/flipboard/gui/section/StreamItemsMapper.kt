/*
 * Wraps a feed response's stream list in a single-item observable; after NonEmptyStreamFilter, as
 * in MagazineFeedFetcher, that list is non-empty.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.FeedItemStream

internal object StreamItemsMapper : io.reactivex.functions.Function<FeedItemStream, io.reactivex.Observable<MutableList<FeedItem>>> {
    override fun apply(feedItemStream: FeedItemStream): io.reactivex.Observable<MutableList<FeedItem>> {
        return io.reactivex.Observable.just(feedItemStream.getStream())
    }
}
