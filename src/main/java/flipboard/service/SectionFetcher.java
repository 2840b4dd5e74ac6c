/*
 * Runs one page request per call and bridges it to a Section. IN_PROGRESS goes out before the
 * request, and exactly one END_UPDATE follows it, carrying null on success or the Throwable on
 * failure, so observers can end their progress state either way.
 */
package flipboard.service;

import java.util.List;

import flipboard.model.FeedItem;
import flipboard.util.Log2;
import io.reactivex.schedulers.Schedulers;

/**
 * Fetches a section's feed from the content service, a page at a time, and tells the section's
 * observers: IN_PROGRESS (Boolean.TRUE) when a fetch starts, END_UPDATE when it has ended.
 */
public final class SectionFetcher {
    /** One page of a feed, the key of the next one (null at the end) and the feed's partner. */
    public static class FeedPage {
        public List<FeedItem> items;
        public String pageKey;
        public String partnerId;
    }

    private SectionFetcher() {
    }

    /** Fetches the feed's first page, or with more the page after those the section holds. */
    public static void fetch(final Section section, boolean more) {
        section.notifyObservers(Section.Message.IN_PROGRESS, Boolean.TRUE);
        FlipboardManager.getInstance().getApi().getService()
                .getSectionFeed(section.getRemoteId(), more ? section.getNextPageKey() : null)
                .subscribeOn(Schedulers.io())
                .subscribe(page -> {
                    section.addPage(page.items, page.pageKey, page.partnerId);
                    section.notifyObservers(Section.Message.END_UPDATE, null);
                }, error -> {
                    Log2.main.warning("fetching %s failed: %s", section.getRemoteId(), error);
                    section.notifyObservers(Section.Message.END_UPDATE, error);
                });
    }

    /** Fetches more of the feed: the page after the items the section holds. */
    public static void refresh(Section section) {
        fetch(section, true);
    }
}
