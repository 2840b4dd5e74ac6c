/*
 * Loads a flipmag's HTML pages from the service on an I/O thread, turns each into a text view on
 * the main thread, and shows one page at a time with a page-number label on top. currentPage
 * indexes pages, and onPagesChanged shows only that page and updates the label after every change.
 * insertPage holds inserts in pendingInserts until pageLoad completes and then replays them in
 * order, so callers can insert at any time. flipWithin moves between pages and returns false at
 * either end.
 */
package flipboard.gui.item;

import android.content.Context;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.util.ArrayList;
import java.util.List;

import app.R;
import flipboard.app.flipview.Page;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.util.Log2;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.CompletableSubject;

/**
 * A paged magazine (flipmag) item: the pages at the item's source magazine URL, one at a time,
 * with the page number over them; the flip view turns them. Pages (ads) can be inserted, also
 * before the magazine has loaded.
 */
public class FlipmagDetailView extends FrameLayout implements Page {
    private static final Log2 log = Log2.create("flipmag");

    /** A flipmag as the service sends it: its pages as HTML. */
    public static class Content {
        public List<String> pages;
    }

    private final List<View> pages = new ArrayList<>();
    private final List<Pair<Integer, View>> pendingInserts = new ArrayList<>();
    private final TextView pageNumber;
    /**
     * Completes once the HTML pages are added and errors if loading fails; insertPage checks its
     * state to decide whether to insert now or queue the insert.
     */
    private final CompletableSubject pageLoad = CompletableSubject.create();
    private int currentPage;

    public FlipmagDetailView(Context context, FeedItem item, String sectionPartnerId) {
        super(context);
        pageNumber = new TextView(context);
        addView(pageNumber, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        FlipboardManager.getInstance().getApi().getService().getFlipmag(item.getSourceMagazineURL(), sectionPartnerId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showContent, error -> {
                    log.error(error);
                    pageLoad.onError(error);
                });
    }

    private void showContent(Content content) {
        for (String html : content.pages) {
            TextView page = new TextView(getContext());
            page.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT));
            pages.add(page);
            // Each page goes to child index 0, below the label added first, so the page number
            // always draws on top.
            addView(page, 0);
        }
        // Completed before the replay because insertPage checks hasComplete. Otherwise the replay
        // would queue each insert back into the list being looped over.
        pageLoad.onComplete();
        for (Pair<Integer, View> insert : pendingInserts) {
            insertPage(insert.first, insert.second);
        }
        pendingInserts.clear();
        onPagesChanged();
    }

    /** Completes when the pages have loaded. */
    public Completable getPageLoadObservable() {
        return pageLoad.hide();
    }

    @Override
    public View getView() {
        return this;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        return pages.size();
    }

    /** Puts the view at the page index (or last, past the end); the page shown stays. */
    public void insertPage(int index, View view) {
        if (!pageLoad.hasComplete()) {
            pendingInserts.add(Pair.create(index, view));
            return;
        }
        // An index past the end appends, and the index must not be negative. Inserting at or
        // before the shown page moves currentPage up one so the same page stays in view: showing
        // page 2 and inserting at 1 moves it to 3. Into an empty list, the new view becomes page
        // 0.
        int at = Math.min(index, pages.size());
        if (at <= currentPage && !pages.isEmpty()) {
            currentPage++;
        }
        pages.add(at, view);
        addView(view, 0);
        onPagesChanged();
    }

    /** Shows the current page and its number. */
    public void onPagesChanged() {
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setVisibility(i == currentPage ? VISIBLE : GONE);
        }
        // Shown one-based: currentPage 0 of 5 pages passes 1 and 5.
        pageNumber.setText(pages.isEmpty() ? "" : getResources().getString(R.string.flipmag_page_number, currentPage + 1, pages.size()));
    }

    @Override
    public boolean hasPageWithin(boolean forward) {
        // With no pages both directions are false, since 0 is neither below -1 nor above 0.
        return forward ? currentPage < pages.size() - 1 : currentPage > 0;
    }

    @Override
    public boolean flipWithin(boolean forward) {
        if (!hasPageWithin(forward)) {
            return false;
        }
        currentPage += forward ? 1 : -1;
        onPagesChanged();
        return true;
    }
}
