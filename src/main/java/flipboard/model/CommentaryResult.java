/*
 * Finds the commentary for one social id in the service's answer by a linear scan, and never
 * returns null.
 */
package flipboard.model;

import java.util.List;

/**
 * The content service's answer to a commentary request: one commentary for each social id asked.
 */
public class CommentaryResult {
    private List<FeedItem.Commentary> items;

    /** The commentary of this social id; an empty one when the service sent none. */
    public FeedItem.Commentary find(String socialId) {
        if (items != null) {
            for (FeedItem.Commentary commentary : items) {
                // socialId must not be null; an entry with a null id never matches.
                if (socialId.equals(commentary.getId())) {
                    return commentary;
                }
            }
        }
        return new FeedItem.Commentary();
    }
}
