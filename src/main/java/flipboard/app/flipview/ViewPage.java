/*
 * The simplest Page: it wraps a single view and has no pages within, so flips always move between
 * the flip view's pages.
 */
package flipboard.app.flipview;

import android.view.View;

/** A page showing one view. */
public class ViewPage implements Page {
    private final View view;

    public ViewPage(View view) {
        this.view = view;
    }

    @Override
    public View getView() {
        return view;
    }
}
