/*
 * Holds a static helper that scans a briefing's items for the one to lead with.
 */
package flipboard.gui.section;

import android.text.TextUtils;

import java.util.List;

import flipboard.model.FeedItem;

/**
 * Picks the items of a briefing page.
 */
public final class BriefingItems {
    private BriefingItems() {
    }

    /** The lead: the first titled post with an image among the first limit items; null if none. */
    public static FeedItem pickLeadItem(List<FeedItem> items, int limit) {
        // Math.min keeps the window in range: 10 items with limit 3 check three, and 2 items check
        // both.
        for (FeedItem item : items.subList(0, Math.min(limit, items.size()))) {
            if (item.isPost() && !TextUtils.isEmpty(item.getTitle()) && item.getImage() != null) {
                return item;
            }
        }
        return null;
    }
}
