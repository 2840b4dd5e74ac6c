/*
 * Maps a feed item that groups others to the item a screen or an ad request should use, following
 * each group's first member down.
 */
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
        // The first members are followed recursively: a group whose first member is itself a group
        // resolves to that inner group's first member. A group with a null or empty list stands
        // for itself.
        return items == null || items.isEmpty() ? item : resolve(items.get(0));
    }

    /** What ads shown with the item are chosen for: the address of the item it stands for. */
    public static String getAdTarget(FeedItem item) {
        return item == null ? null : resolve(item).getPrimaryItem().getSourceURL();
    }
}
