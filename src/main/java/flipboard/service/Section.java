package flipboard.service;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.FeedItem;

/**
 * A section of the user's: a feed of items from a service, known by its remote id.
 */
public class Section {
    private final String remoteId;
    private final String feedType;
    private final String title;
    private final String service;
    private final String imageUrl;
    private final boolean isPrivate;
    private final List<FeedItem> items = new ArrayList<>();
    private boolean followed;

    public Section(String remoteId, String feedType, String title, String service, String imageUrl, boolean isPrivate) {
        this.remoteId = remoteId;
        this.feedType = feedType;
        this.title = title;
        this.service = service;
        this.imageUrl = imageUrl;
        this.isPrivate = isPrivate;
    }

    public String getRemoteId() {
        return remoteId;
    }

    /** Whether the user follows the section (FollowButton). */
    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public synchronized void addItems(List<FeedItem> newItems) {
        items.addAll(newItems);
    }

    /** The item with this id, or null. */
    public synchronized FeedItem findItemById(String id) {
        for (FeedItem item : items) {
            if (id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    /** Whether the section holds an item with this item's id. */
    public boolean containsItem(FeedItem item) {
        return item.getId() != null && findItemById(item.getId()) != null;
    }
}
