/*
 * Keeps only feed responses whose stream is non-null and holds at least one item.
 */
package flipboard.gui.section

import flipboard.model.FeedItemStream

internal object NonEmptyStreamFilter : io.reactivex.functions.Predicate<FeedItemStream> {
    override fun test(it: FeedItemStream): Boolean {
        return !it.getStream().isNullOrEmpty()
    }
}
