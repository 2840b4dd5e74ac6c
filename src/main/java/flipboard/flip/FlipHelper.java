/*
 * Walks a view tree and tells each CarouselPage and ItemPresenter whether it is active. A view
 * counts as shown only if it and every ancestor from the root down are VISIBLE, and it is active
 * only if the call was active too. A weak map remembers the last state each view was told.
 * Repeated calls therefore notify only views whose state changed, and the map does not keep
 * detached views alive.
 */
package flipboard.flip;

import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.WeakHashMap;

import flipboard.gui.section.CarouselPage;
import flipboard.gui.section.item.ItemPresenter;

/** Tells the carousel pages and item views under a view whether they are on the page shown. */
public final class FlipHelper {
    /** The last state each page was told, so a page hears only of changes. */
    private static final Map<View, Boolean> STATES = new WeakHashMap<>();

    private FlipHelper() {
    }

    /** Active: the carousel pages shown (they and their parents up to root visible) become active, the others inactive. */
    public static void setActive(View root, boolean active) {
        setActive(root, active, true);
    }

    private static void setActive(View view, boolean active, boolean shown) {
        // Once an ancestor is not VISIBLE, shown stays false for the whole subtree.
        shown &= view.getVisibility() == View.VISIBLE;
        boolean now = active && shown;
        // put returns the previous state, which is null the first time, so the first call always
        // notifies and later calls notify only on a change. A view that is both kinds is told
        // through both.
        if ((view instanceof CarouselPage || view instanceof ItemPresenter) && !Boolean.valueOf(now).equals(STATES.put(view, now))) {
            if (view instanceof CarouselPage) {
                ((CarouselPage) view).setCarouselPageActive(now);
            }
            if (view instanceof ItemPresenter) {
                ((ItemPresenter) view).onVisibilityChanged(now);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setActive(((ViewGroup) view).getChildAt(i), active, shown);
            }
        }
    }
}
