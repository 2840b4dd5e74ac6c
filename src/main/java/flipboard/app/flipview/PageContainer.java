/*
 * Wraps a Page, so the flip view can move and hide it as one view, and keeps the page so the flip
 * view can ask it about turns within it.
 */
package flipboard.app.flipview;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/** Holds a page's view inside a PagedFlipView. */
public class PageContainer extends FrameLayout {
    final Page page;

    PageContainer(Context context, Page page) {
        super(context);
        this.page = page;
        // An empty page leaves the container empty.
        if (page.getView() != null) {
            addView(page.getView());
        }
    }

    /** The page's view, or null for an empty page. */
    public View getChild() {
        return page.getView();
    }
}
