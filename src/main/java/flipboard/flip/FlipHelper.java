package flipboard.flip;

import android.view.View;
import android.view.ViewGroup;

import flipboard.gui.section.CarouselPage;

/** Tells the carousel pages under a view whether they are on the page shown. */
public final class FlipHelper {
    private FlipHelper() {
    }

    /** Active: the carousel pages shown (they and their parents up to root visible) become active, the others inactive. */
    public static void setActive(View root, boolean active) {
        setActive(root, active, true);
    }

    private static void setActive(View view, boolean active, boolean shown) {
        shown &= view.getVisibility() == View.VISIBLE;
        if (view instanceof CarouselPage) {
            ((CarouselPage) view).setCarouselPageActive(active && shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setActive(((ViewGroup) view).getChildAt(i), active, shown);
            }
        }
    }
}
