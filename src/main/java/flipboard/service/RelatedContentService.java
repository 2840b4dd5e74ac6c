/*
 * Chains the related-items request behind a page load, so the request is only subscribed to, on
 * the io scheduler, once that load completes.
 */
package flipboard.service;

import flipboard.model.FeedItem;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * The items related to an item, from the content service.
 */
public class RelatedContentService {
    /** A briefing item holding the related items, fetched once the page load is done so the two don't compete. */
    public Observable<FeedItem> fetchRelated(FeedItem item, Completable pageLoad) {
        // If pageLoad fails, andThen passes its error on and the related request is never
        // subscribed to.
        return pageLoad.andThen(FlipboardManager.getInstance().getApi().getService()
                .getRelated(item.getId()).subscribeOn(Schedulers.io()));
    }
}
