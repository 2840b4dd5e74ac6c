package flipboard.service;

import java.util.List;

import flipboard.model.FeedItem;

/**
 * Finds the item a screen shows for a feed item.
 */
public final class ItemResolver {
    private ItemResolver() {
    }

    /** A group stands for its lead item; any other item for itself. Null stays null. */
    public static FeedItem resolve(FeedItem item) {
        List<FeedItem> items = item == null ? null : item.getItems();
        return items == null || items.isEmpty() ? item : resolve(items.get(0));
    }
}
