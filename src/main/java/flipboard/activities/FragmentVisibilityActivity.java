package flipboard.activities;

import android.view.View;

import androidx.fragment.app.Fragment;

import flipboard.flip.FlipHelper;
import flipboard.util.Log2;

/**
 * Fragment that calls {@link #resumePage(boolean)} and {@link #pausePage(boolean)} when it is resumed or paused
 * and when its user-visible hint changes.
 */
public abstract class FragmentVisibilityActivity extends BaseFragment {

    private static final Log2 pageLog = Log2.create("pages");

    private final String className = getClass().getSimpleName();

    private boolean userVisible = true;

    @Override
    public void onPause() {
        super.onPause();
        final Fragment parentFragment = getParentFragment();
        // Pauses only while the last visibility hint was visible and getParentFragment() is null or reports getUserVisibleHint().
        // A page already hidden by setUserVisibleHint(false) is not paused twice.
        if (userVisible && (parentFragment == null || parentFragment.getUserVisibleHint())) {
            pausePage(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final Fragment parentFragment = getParentFragment();
        if (userVisible && (parentFragment == null || parentFragment.getUserVisibleHint())) {
            resumePage(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isUserVisible) {
        super.setUserVisibleHint(isUserVisible);
        // When isResumed() is false nothing is resumed or paused, but the hint is still stored.
        if (isResumed()) {
            if (isUserVisible) {
                resumePage(false);
            } else {
                pausePage(false);
            }
        }
        // Stored after the callbacks so onPause and onResume use the latest hint.
        userVisible = isUserVisible;
    }

    public void resumePage(boolean isResuming) {
        pageLog.debug("> %s , isResuming: %s", className, isResuming);

        // getView() may be null when no view exists yet. Then only the log line is written.
        View container = getView();
        if (container != null) {
            FlipHelper.setActive(container, true);
        }
    }

    public void pausePage(boolean isPausing) {
        pageLog.debug("  %s < , isPausing: %s", className, isPausing);

        View container = getView();
        if (container != null) {
            FlipHelper.setActive(container, false);
        }
    }
}
