/*
 * Builds a bottom sheet shown over a window. The builder collects the window, layout resource,
 * reference view, dim flag and width ratio, and build() passes them to the constructor. The
 * constructor inflates the layout into a new CoordinatorLayout and attaches a BottomSheetBehavior
 * through the child's layout params. Nothing appears until show() adds that container, full size,
 * to the window's decor view, and remove() takes it off again. The callback, draggable and getter
 * methods all reach the same behavior, so state changes and drag rules apply to the sheet the
 * container lays out.
 */
package com.helpshift.views.bottomsheet;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import sdk.core.ResColor;

/**
 * A bottom sheet over a window: the layout in a CoordinatorLayout laid on the window's decor
 * view, as wide as a share of the reference view and at most as tall as it.
 */
public class BottomSheetHelper {
    private final ViewGroup parent;
    /**
     * The full-size layer that holds the sheet and carries the dim; show and remove add it to the
     * decor view and take it off.
     */
    private final CoordinatorLayout container;
    private final View contentView;
    private final BottomSheetBehavior<View> behavior = new BottomSheetBehavior<>();

    BottomSheetHelper(BottomSheetBuilder builder) {
        parent = (ViewGroup) builder.window.getDecorView();
        container = new CoordinatorLayout(parent.getContext());
        contentView = LayoutInflater.from(parent.getContext()).inflate(builder.layout, container, false);
        // The reference view's size is read at build time, so it must already be laid out; an
        // unmeasured view gives a width and height of 0. Example: a 1000px-wide reference with
        // ratio 0.8 gives an 800px-wide sheet, and the int cast truncates any fraction.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                (int) (builder.referenceView.getWidth() * builder.sizeRatio), builder.referenceView.getHeight());
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.setBehavior(behavior);
        container.addView(contentView, params);
        // With dim off the container stays transparent; prepareToHide clears the background either
        // way.
        if (builder.dimBackground) {
            container.setBackgroundColor(ContextCompat.getColor(parent.getContext(), ResColor.hs__color_40000000));
        }
    }

    /** Replaces the sheet's state callback. */
    public void setBottomSheetCallback(BottomSheetBehavior.BottomSheetCallback callback) {
        behavior.setBottomSheetCallback(callback);
    }

    public void setDraggable(boolean draggable) {
        behavior.setDraggable(draggable);
    }

    public BottomSheetBehavior<View> getBottomSheetBehavior() {
        return behavior;
    }

    public View getContentView() {
        return contentView;
    }

    /** Lifts the dim before the sheet slides away. */
    public void prepareToHide() {
        container.setBackground(null);
    }

    public void show() {
        parent.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void remove() {
        parent.removeView(container);
    }

    public static class BottomSheetBuilder {
        /**
         * The window whose decor view hosts the sheet. The constructor reads layout and
         * referenceView with no check, so both must be set before build.
         */
        final Window window;
        int layout;
        View referenceView;
        boolean dimBackground;
        /**
         * The default of 1 makes the sheet as wide as the reference view.
         */
        float sizeRatio = 1f;

        public BottomSheetBuilder(Window window) {
            this.window = window;
        }

        public void setLayout(int layoutResId) {
            layout = layoutResId;
        }

        public void setReferenceView(View view) {
            referenceView = view;
        }

        public void setDimBackground(boolean dim) {
            dimBackground = dim;
        }

        public void setSizeRatio(float ratio) {
            sizeRatio = ratio;
        }

        public BottomSheetHelper build() {
            return new BottomSheetHelper(this);
        }
    }
}
