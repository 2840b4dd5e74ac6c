/*
 * Wraps one page's item list; getStream returns it as it is, or null if it was never set.
 */
package flipboard.model;

import java.util.List;

/** A page of a section's feed, as the content service sends it. */
public class FeedItemStream {
    private List<FeedItem> stream;

    public List<FeedItem> getStream() {
        return stream;
    }
}
