/*
 * A page that turns internally overrides hasPageWithin and flipWithin. PagedFlipView asks the page
 * first and moves to the next or previous page only when this page has nothing more in that
 * direction. The defaults make a page a single flat page.
 */
package flipboard.app.flipview;

import android.view.View;

/**
 * One page of a PagedFlipView. A page may hold several pages of its own, turned by the flips
 * before the flip view moves on.
 */
public interface Page {
    /** The page's view; null for an empty page. */
    View getView();

    /** Whether this page holds a page of its own after (or before) the one it shows. */
    default boolean hasPageWithin(boolean forward) {
        return false;
    }

    /** Turns to that page; false when there is none. */
    default boolean flipWithin(boolean forward) {
        return false;
    }
}
