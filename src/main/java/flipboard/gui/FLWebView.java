/*
 * Reports each over-scroll of a web view to one optional listener, saying whether the page
 * actually moved and whether vertical scrolling was stopped at the page's top or bottom.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The app's web view.
 */
public class FLWebView extends WebView {
    /** Told of scrolls that reach the page's top or bottom edge, and of the others. */
    public interface ScrollListener {
        /** scrollX, scrollY: the scroll position; scrolled: the page moved; atEdge: the scroll was stopped at an edge. */
        void onScroll(int scrollX, int scrollY, boolean scrolled, boolean atEdge);
    }

    public ScrollListener scrollListener;

    public FLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Compared before super.onOverScrolled, which may apply the new position; read afterwards,
        // every scroll could look unmoved.
        boolean scrolled = scrollX != getScrollX() || scrollY != getScrollY();
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (scrollListener != null) {
            scrollListener.onScroll(scrollX, scrollY, scrolled, clampedY);
        }
    }
}
