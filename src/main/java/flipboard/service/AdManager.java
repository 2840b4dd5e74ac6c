/*
 * Fetches a batch of ads from the ad service on an io thread and hands each one to the callback on
 * the main thread, queueing the ordinary ones in ready. The screen then calls getNextAd to give
 * the next queued ad a page, onPageShown as pages turn (counting ad-free pages and sending each
 * ad's impression once), and markAdFailed when a placed ad can't be shown. start must come first,
 * because it sets the counters and the starting lastAdPage that placement spaces ads from; destroy
 * ends it. All mutable state is read and written under this object's lock, including from the Rx
 * callbacks.
 */
package flipboard.service;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.util.Downloader;
import flipboard.util.Log2;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import kotlin.jvm.functions.Function1;

/**
 * The ads of a paged item (a flipmag), from the ad service, each placed min_pages_before_shown
 * pages after the previous one and after the page being read. An image ad carries its image (for
 * the screen to download), a full-bleed MRAID ad its view; the intro video ad waits in introAd.
 * Counts the pages shown since the last ad; sends impressions and failures.
 */
public class AdManager {
    public static final Log2 log = Log2.create("ads");

    /**
     * Asked once for each full-bleed MRAID ad as it arrives, to size its web view; a side of 0 or
     * less becomes MATCH_PARENT.
     */
    public interface ViewSizeProvider {
        Point getViewSize();
    }

    /** An ad with the image to download or the view to show. */
    public static class AdHolder {
        public final Ad ad;
        /**
         * Set only for ads that are not full-bleed MRAID; the intro ad's holder has neither an
         * image nor a view.
         */
        public Image image;
        /**
         * Set only for full-bleed MRAID ads; transient keeps the view out of serialization.
         */
        public transient View view;

        public AdHolder(Ad ad) {
            this.ad = ad;
        }
    }

    /** The ad service's answer. */
    static class AdResponse {
        /**
         * A null or empty list marks the source exhausted, and no further fetch is sent after
         * that.
         */
        List<Ad> ads;
        Ad intro_ad;
    }

    /** The intro video ad, until the screen places it (and clears this). */
    public Ad introAd;
    private final String sectionId;
    private final FeedItem item;
    private final ViewSizeProvider viewSizeProvider;
    private final Function1<? super AdHolder, ?> callback;
    /**
     * Ads received but not yet given a page, oldest first; getNextAd takes from the front.
     */
    private final List<AdHolder> ready = new ArrayList<>();
    /**
     * Ads given a page, keyed by that page, so markAdFailed can find one; entries leave this map
     * only there.
     */
    private final Map<Integer, AdHolder> placed = new HashMap<>();
    /**
     * An ad is added once its impression is sent, so a later showing of the same ad sends nothing.
     */
    private final List<Ad> impressions = new ArrayList<>();
    /**
     * Page of the latest placed ad; the next ad goes at least its min_pages_before_shown after
     * this.
     */
    private int lastAdPage;
    /**
     * Last page reported to onPageShown (or start's position); a repeated report of it is ignored.
     */
    private int lastShownPage;
    private int pagesSinceLastAd;
    private int pageOffset;
    /**
     * fetching allows one request at a time; exhausted, once set by an empty answer, stops
     * fetching for good; destroyed is set only by destroy.
     */
    private boolean fetching, exhausted, destroyed;
    /**
     * The latest fetch's subscription, disposed by destroy.
     */
    private Disposable request;

    private AdManager(String sectionId, FeedItem item, ViewSizeProvider viewSizeProvider, Function1<? super AdHolder, ?> callback) {
        this.sectionId = sectionId;
        this.item = item;
        this.viewSizeProvider = viewSizeProvider;
        this.callback = callback;
    }

    /** The callback gets each ad as it arrives, on the main thread. Without an item, the ads are the section's. */
    public static AdManager create(String sectionId, FeedItem item, ViewSizeProvider viewSizeProvider, Function1<? super AdHolder, ?> callback) {
        return new AdManager(sectionId, item, viewSizeProvider, callback);
    }

    /** Fetches ads for a reader at the position, that many pages after the last ad; the offset is added to pages sent. */
    public synchronized void start(int position, int pagesSinceLastAd, int pageOffset, String adTarget) {
        this.pagesSinceLastAd = pagesSinceLastAd;
        this.pageOffset = pageOffset;
        lastShownPage = position;
        // Example: position 10 with 3 pages since the last ad gives lastAdPage 7, so an ad with
        // min_pages_before_shown 5 lands at page 12 at the earliest.
        lastAdPage = position - pagesSinceLastAd;
        fetch(position, adTarget);
    }

    /**
     * Runs under the caller's lock, since start and getNextAd are synchronized. On an error only
     * fetching is reset, so the next getNextAd that finds nothing ready sends the request again.
     */
    private void fetch(int page, String adTarget) {
        if (fetching || exhausted || destroyed) {
            return;
        }
        fetching = true;
        Map<String, String> params = new HashMap<>();
        params.put("section_id", String.valueOf(sectionId));
        if (item != null) {
            params.put("item_id", String.valueOf(item.getId()));
        }
        // The page sent is shifted by start's pageOffset: page 4 with offset 2 is sent as 6.
        params.put("page", String.valueOf(page + pageOffset));
        params.put("pages_since_last_ad", String.valueOf(pagesSinceLastAd));
        if (adTarget != null) {
            params.put("target", adTarget);
        }
        // The service is looked up for each request, so a changed content URL is used at once.
        FlipboardApi api = FlipboardManager.getInstance().getApi().getService();
        // With an item, the flipmag endpoint is used, otherwise the section's. The call runs on an
        // io thread and its answer is handled on the main thread, so received and the callback run
        // there.
        request = (item != null ? api.getFlipmagAds(params) : api.getSectionAds(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::received, error -> {
                    log.error(error);
                    // The lambda runs outside any synchronized method, so it takes the lock itself
                    // to clear fetching.
                    synchronized (this) {
                        fetching = false;
                    }
                });
    }

    /**
     * Builds the holders under the lock but calls the callback only after leaving it, so the lock
     * is not held while callbacks run.
     */
    private void received(AdResponse response) {
        List<AdHolder> arrived = new ArrayList<>();
        synchronized (this) {
            fetching = false;
            // A destroyed manager drops the answer: nothing is queued and no callback runs.
            if (destroyed) {
                return;
            }
            // Set from this answer alone; once true, fetch never sends again, even if this answer
            // carries an intro ad.
            exhausted = response.ads == null || response.ads.isEmpty();
            // When exhausted, an empty list is iterated instead, because response.ads may be null.
            for (Ad ad : exhausted ? new ArrayList<Ad>() : response.ads) {
                AdHolder holder = new AdHolder(ad);
                // The web view is created here, on the main thread, where Android requires WebView
                // to be built.
                if (ad.item != null && ad.item.isMraidFullBleed()) {
                    holder.view = mraidView(ad.item);
                } else {
                    holder.image = ad.image;
                }
                ready.add(holder);
                arrived.add(holder);
            }
            // The intro ad goes to the callback but never into ready, so getNextAd never places
            // it; a later answer with an intro ad replaces introAd.
            if (response.intro_ad != null) {
                introAd = response.intro_ad;
                arrived.add(new AdHolder(introAd));
            }
        }
        log.info("%d ads received for %s", arrived.size(), item != null ? item.getId() : sectionId);
        for (AdHolder holder : arrived) {
            callback.invoke(holder);
        }
    }

    /** The creative's page in a web view of the ads' view size. */
    private View mraidView(FeedItem adItem) {
        WebView view = new WebView(FlipboardManager.getInstance().getContext());
        Point size = viewSizeProvider.getViewSize();
        view.setLayoutParams(new ViewGroup.LayoutParams(size.x > 0 ? size.x : ViewGroup.LayoutParams.MATCH_PARENT,
                size.y > 0 ? size.y : ViewGroup.LayoutParams.MATCH_PARENT));
        view.getSettings().setJavaScriptEnabled(true);
        view.loadUrl(Downloader.resolve(adItem.getSourceURL()));
        return view;
    }

    /** The next ad, its page set past the current and the taken pages (null: none); null (and more asked for) if none is ready. */
    public synchronized AdHolder getNextAd(int currentPage, Collection<Integer> takenPages, String adTarget) {
        // With nothing ready, more ads are requested from the current page and null is returned;
        // the caller asks again later.
        if (ready.isEmpty()) {
            fetch(currentPage, adTarget);
            return null;
        }
        AdHolder holder = ready.remove(0);
        // Example: lastAdPage 7, spacing 5 and currentPage 3 give page 12; with currentPage 14 the
        // result is 15, so an ad never lands on or before the current page.
        int page = Math.max(lastAdPage + holder.ad.min_pages_before_shown, currentPage + 1);
        // Steps past pages already taken: if 12 and 13 are taken, the ad from the example goes to
        // 14.
        while (takenPages != null && takenPages.contains(page)) {
            page++;
        }
        holder.ad.setPage(page);
        // The next ad's spacing counts from this page, including any taken pages skipped.
        lastAdPage = page;
        placed.put(page, holder);
        return holder;
    }

    /** The reader reached the page showing the ad (or null); an ad's first showing sends its impression. */
    public synchronized void onPageShown(int page, Ad ad, int pageOffset, String adTarget, Map<String, String> extraParams) {
        // A repeated report of the same page changes nothing, so pagesSinceLastAd counts page
        // changes rather than calls.
        if (page == lastShownPage) {
            return;
        }
        lastShownPage = page;
        if (ad == null) {
            // The counter start set grows by one for each ad-free page and is sent with the next
            // fetch.
            pagesSinceLastAd++;
            return;
        }
        pagesSinceLastAd = 0;
        // An ad without metric values still resets the count, but sends nothing and is not
        // recorded.
        if (!impressions.contains(ad) && ad.getMetricValues() != null) {
            impressions.add(ad);
            // The extra parameters are copied, so adding page and target leaves the caller's map
            // unchanged.
            Map<String, String> params = extraParams == null ? new HashMap<>() : new HashMap<>(extraParams);
            // Uses the pageOffset passed here, not the one given to start.
            params.put("page", String.valueOf(page + pageOffset));
            if (adTarget != null) {
                params.put("target", adTarget);
            }
            // Sent with no value (-1), not fullscreen and not from the briefing.
            AdTracker.trackMetricValue(ad.getMetricValues().impression, -1, ad, false, params, false);
        }
    }

    public synchronized int getPagesSinceLastAd() {
        return pagesSinceLastAd;
    }

    /** The ad placed at the page could not be shown: dropped (the next ad may take its page), reported if asked. */
    public synchronized void markAdFailed(int page, boolean report, Map<String, String> extraParams) {
        // Only a page holding a placed ad counts; a second call for the same page does nothing.
        AdHolder holder = placed.remove(page);
        if (holder == null) {
            return;
        }
        log.info("ad %d failed at page %d", holder.ad.ad_id, page);
        // If the failed ad was the latest placed, lastAdPage steps back by its spacing: an ad at
        // 12 with spacing 5 returns it to 7, so the next ad with spacing 5 can take page 12 again.
        if (page == lastAdPage) {
            lastAdPage -= holder.ad.min_pages_before_shown;
        }
        // The failure is sent only when asked and when the ad has metric values.
        if (report && holder.ad.getMetricValues() != null) {
            AdTracker.trackMetricValue(holder.ad.getMetricValues().failed, -1, holder.ad, false, extraParams, false);
        }
    }

    public synchronized void destroy() {
        // Afterwards fetch does nothing and received drops any answer; disposing also stops a
        // request in flight. placed and introAd are left as they are.
        destroyed = true;
        ready.clear();
        if (request != null) {
            request.dispose();
        }
    }
}
