/*
 * Holds one feed's items under the object's lock and tells two audiences about changes: events()
 * streams each page's added and full-page items, while registered Observer objects get the Message
 * callbacks that SectionFetcher sends around a fetch. addPage is the path fetched data takes in:
 * it appends items, emits events and moves the paging state (nextPageKey, eof) together. Callers
 * read getNextPageKey before asking for the next page.
 */
package flipboard.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.rx.EventStream;
import app.util.Observer;
import flipboard.model.FeedItem;
import io.reactivex.Observable;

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
    /**
     * Touched only inside synchronized methods, and handed out only as copies.
     */
    private final List<FeedItem> items = new ArrayList<>();
    private final EventStream<Event> events = new EventStream<>();
    /**
     * Copy-on-write, so notifyObservers iterates a snapshot and an observer may remove itself
     * while it is being notified.
     */
    private final List<Observer<Section, Message, Object>> observers = new CopyOnWriteArrayList<>();
    /** The key of the feed's next page; null before the first fetch. */
    private String nextPageKey;
    private boolean eof;
    private long lastUsedTime;
    /** The publisher partner whose section it is, if any (its feed says so). */
    private String partnerId;
    /**
     * Unlike the feed state, this flag and lastUsedTime are read and written without the lock.
     */
    private boolean followed;

    /** What observers are told: a fetch started (value Boolean.TRUE), a fetch ended. */
    public enum Message {
        IN_PROGRESS, END_UPDATE
    }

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

    public String getTitle() {
        return title;
    }

    public synchronized String getPartnerId() {
        return partnerId;
    }

    public String getService() {
        return service;
    }

    /** Whether the user follows the section (FollowButton). */
    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    /**
     * Appends without emitting events or changing nextPageKey and eof; addPage does those.
     */
    public synchronized void addItems(List<FeedItem> newItems) {
        items.addAll(newItems);
    }

    /**
     * Returns a copy, so callers may iterate while a fetch appends on another thread.
     */
    public synchronized List<FeedItem> getItems() {
        return new ArrayList<>(items);
    }

    /** The items added and the full-page items (kept apart from the items) that arrived, as they arrive. */
    public Observable<Event> events() {
        return events.getObservable();
    }

    /**
     * The two kinds of value that events() carries; subscribers tell them apart by type.
     */
    public abstract static class Event {
        public static final class ItemsAdded extends Event {
            public final List<FeedItem> items;

            ItemsAdded(List<FeedItem> items) {
                this.items = items;
            }
        }

        public static final class FullPageItem extends Event {
            public final FeedItem item;

            FullPageItem(FeedItem item) {
                this.item = item;
            }
        }
    }

    public synchronized boolean hasItems() {
        return !items.isEmpty();
    }

    /** A fetched page of the feed: added to the items (but its full-page items), told as events; a null next key means the feed's end. */
    public synchronized void addPage(List<FeedItem> page, String nextPageKey, String partnerId) {
        List<FeedItem> added = new ArrayList<>();
        for (FeedItem item : page) {
            // Full-page items never enter the item list, so getItems, findItemById and
            // containsItem never see them.
            if (!item.isFullPage()) {
                added.add(item);
            }
        }
        items.addAll(added);
        // One ItemsAdded is emitted per page, even when every item was full-page, then one
        // FullPageItem per such item, in page order. Example: a page of five items, two of them
        // full-page, adds three, emits one ItemsAdded of three, then two FullPageItem events.
        events.emit(new Event.ItemsAdded(added));
        for (FeedItem item : page) {
            if (item.isFullPage()) {
                events.emit(new Event.FullPageItem(item));
            }
        }
        // Each page replaces the partner id, so a page without one clears an earlier value.
        this.partnerId = partnerId;
        this.nextPageKey = nextPageKey;
        // The end is decided by the key alone, whatever the page held.
        eof = nextPageKey == null;
    }

    public synchronized String getNextPageKey() {
        return nextPageKey;
    }

    /** All of the feed has been fetched. */
    public synchronized boolean isEOF() {
        return eof;
    }

    /** A screen shows the section now (kept for its state in error reports). */
    public void markInUse() {
        lastUsedTime = System.currentTimeMillis();
    }

    public void addObserver(Observer<Section, Message, Object> observer) {
        observers.add(observer);
    }

    public void removeObserver(Observer<Section, Message, Object> observer) {
        observers.remove(observer);
    }

    /**
     * Runs on the caller's thread, outside the section's lock, calling the observers in the order
     * they were added.
     */
    public void notifyObservers(Message message, Object value) {
        for (Observer<Section, Message, Object> observer : observers) {
            observer.onNotify(this, message, value);
        }
    }

    /**
     * Synchronized so the item count and eof are read at one consistent moment.
     */
    @Override
    public synchronized String toString() {
        return "Section{" + remoteId + ", " + items.size() + " items, eof " + eof + ", used at " + lastUsedTime + "}";
    }

    /** The item with this id, or null. */
    public synchronized FeedItem findItemById(String id) {
        for (FeedItem item : items) {
            // A null id never matches, not even an item whose id is null.
            if (id != null && id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    /** Whether the section holds an item with this item's id. */
    public boolean containsItem(FeedItem item) {
        // An item with no id is never contained; the search is linear over the held items.
        return item.getId() != null && findItemById(item.getId()) != null;
    }
}
