/*
 * Keeps its pages as PageContainer children in an ordered list with one current index. The current
 * page is visible, nearby pages are laid out but invisible, and the rest are gone. In
 * onTouchEvent, a move past the touch slop starts a flip and the current page then follows the
 * finger. On release, endFlip turns within the page, moves the index, asks for more pages or
 * springs back. runningFlips counts flips between start and end, and each step is posted to
 * FlipEvents, while subclasses supply the cancel distance, the load-more rule and how many nearby
 * pages to keep ready.
 */
package flipboard.app.flipview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import flipboard.gui.FlipDirection;

/**
 * Shows one page at a time and flips between them with a drag along its direction: towards the
 * top (or left) to the next page, the other way back. A drag shorter than the cancel distance
 * springs back. Flips are sent to FlipEvents.
 */
public abstract class PagedFlipView extends FrameLayout {
    /** 48dp: a shorter drag cancels the flip. */
    protected final int defaultCancelDistance;
    private final boolean vertical;
    private final int touchSlop;
    private final List<PageContainer> pages = new ArrayList<>();
    /**
     * Stays 0 while the list is empty; otherwise it is always a valid index into pages.
     */
    private int currentIndex;
    private int runningFlips;
    private boolean shouldHaveFlipToRefresh = true;
    private float downX, downY;
    private boolean dragging;

    public PagedFlipView(Context context, FlipDirection direction) {
        super(context);
        vertical = direction == FlipDirection.VERTICAL;
        defaultCancelDistance = Math.round(48 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    protected abstract int getCancelDistance();

    /** Whether a flip forward from the last page asks for more pages (onLoadMore). */
    protected abstract boolean isLoadMoreEnabled();

    protected abstract void onLoadMore();

    /** How many pages around the current one are kept laid out, ready to flip to. */
    protected abstract int getDesiredNumberOfTextures();

    /** With flip-to-refresh the first page can be pulled back (it springs back). */
    public void setShouldHaveFlipToRefresh(boolean shouldHaveFlipToRefresh) {
        this.shouldHaveFlipToRefresh = shouldHaveFlipToRefresh;
    }

    /** Adds a page at the index, or last for null. */
    public void addPage(Page page, Integer index) {
        // Inserting at or before the shown page pushes that page one place on, so the index goes
        // up to keep the same page shown. Example: showing index 2 and adding at 1 makes the shown
        // page index 3. On an empty list the index stays 0, so the new page becomes the one shown.
        int at = index == null ? pages.size() : index;
        if (at <= currentIndex && !pages.isEmpty()) {
            currentIndex++;
        }
        PageContainer container = new PageContainer(getContext(), page);
        pages.add(at, container);
        addView(container);
        showPages();
    }

    /** Removes the page at the index; the page shown stays shown while it is there. */
    public void removePage(int index) {
        // The index drops when a page before it goes, or when the shown page was last and removed.
        // Example: with 5 pages showing 4, removing 4 leaves size 4, so the index becomes 3.
        // Removing a shown page in the middle keeps the index, so the following page moves into
        // view.
        removeView(pages.remove(index));
        if (currentIndex > 0 && (index < currentIndex || currentIndex == pages.size())) {
            currentIndex--;
        }
        showPages();
    }

    public int getNumberOfPages() {
        return pages.size();
    }

    public int getCurrentViewIndex() {
        return currentIndex;
    }

    public PageContainer getCurrentView() {
        return pages.isEmpty() ? null : pages.get(currentIndex);
    }

    public View getPageView(int index) {
        return pages.get(index).getChild();
    }

    /** Flips started and not ended yet. */
    public int getRunningFlips() {
        return runningFlips;
    }

    private void showPages() {
        for (int i = 0; i < pages.size(); i++) {
            int distance = Math.abs(i - currentIndex);
            // Visibility depends on distance from the current page: 0 is visible, up to half the
            // desired texture count is INVISIBLE (laid out but not drawn), and further away is
            // GONE. Example: with 5 textures, 5/2 is 2, so pages two away stay INVISIBLE and pages
            // three away are GONE.
            pages.get(i).setVisibility(distance == 0 ? VISIBLE : distance <= getDesiredNumberOfTextures() / 2 ? INVISIBLE : GONE);
        }
    }

    /** The drag so far, positive towards the next page. */
    private float dragOf(MotionEvent event) {
        // Measured from the ACTION_DOWN point, so dragging up (or left) gives a positive value.
        return vertical ? downY - event.getY() : downX - event.getX();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Runs the same handling for touches meant for children, and takes the gesture from them
        // only once a flip has started.
        return onTouchEvent(event) && dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            dragging = false;
        } else if (action == MotionEvent.ACTION_MOVE && (dragging || startFlip(dragOf(event)))) {
            // The page moves with the finger by the negated drag, along the flip axis only.
            float offset = -dragOf(event);
            getCurrentView().setTranslationX(vertical ? 0 : offset);
            getCurrentView().setTranslationY(vertical ? offset : 0);
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
            dragging = false;
            // A cancel counts as a zero drag, which means not forward and short of any positive
            // cancel distance.
            float drag = action == MotionEvent.ACTION_UP ? dragOf(event) : 0;
            endFlip(drag > 0, Math.abs(drag) >= getCancelDistance());
        }
        // Always claims the event, so the later moves of the gesture reach this view.
        return true;
    }

    private boolean startFlip(float drag) {
        if (pages.isEmpty() || Math.abs(drag) <= touchSlop
                || drag < 0 && currentIndex == 0 && !shouldHaveFlipToRefresh && !getCurrentView().page.hasPageWithin(false)) {
            return false;
        }
        dragging = true;
        // Each started flip is matched by one decrement in endFlip.
        runningFlips++;
        FlipEvents.post(this, FlipEvents.Type.FLIP_STARTED);
        return true;
    }

    private void endFlip(boolean forward, boolean farEnough) {
        PageContainer current = getCurrentView();
        // The page always returns to its resting place; a move shows the new page rather than
        // sliding the old one away.
        current.setTranslationX(0);
        current.setTranslationY(0);
        // The page's own turn comes first, and the flip view moves on only when the page has
        // nothing more in that direction.
        boolean flipped = farEnough && current.page.flipWithin(forward);
        if (farEnough && !flipped && (forward ? currentIndex < pages.size() - 1 : currentIndex > 0)) {
            currentIndex += forward ? 1 : -1;
            showPages();
            flipped = true;
        } else if (farEnough && !flipped && forward && isLoadMoreEnabled()) {
            onLoadMore();
        }
        runningFlips--;
        if (flipped) {
            FlipEvents.post(this, FlipEvents.Type.FLIP_WILL_COMPLETE);
            FlipEvents.post(this, FlipEvents.Type.FLIP_FINISHED);
        }
        // FLIPS_IDLE follows the end of any flip, completed or sprung back, once no flip is still
        // running.
        if (runningFlips == 0) {
            FlipEvents.post(this, FlipEvents.Type.FLIPS_IDLE);
        }
    }
}
