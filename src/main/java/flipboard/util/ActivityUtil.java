/*
 * Static helpers for code that holds a view or an activity: finding the hosting activity through
 * context wrappers, switching the window's system bars, and closing the soft keyboard.
 */
package flipboard.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Helpers for the activity behind a view and for its window.
 */
public final class ActivityUtil {
    private ActivityUtil() {
    }

    /** The activity the view is shown in, or null. */
    public static Activity findActivity(View view) {
        Context context = view.getContext();
        // A view inflated under a wrapper such as a theme wrapper has a wrapper context, so the
        // chain is unwrapped until it reaches an Activity or a context that is no wrapper; the
        // latter gives null.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** Hides the status and navigation bars until the user swipes them back. */
    public static void enterFullscreen(Activity activity) {
        // With IMMERSIVE_STICKY, bars that are swiped in show only briefly and hide again, and
        // these flags are not cleared.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void exitFullscreen(Activity activity) {
        // SYSTEM_UI_FLAG_VISIBLE means no flags, so this clears every flag on the window,
        // including ones set elsewhere.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /** Hides the soft keyboard from the activity's focused view. */
    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With nothing focused there is no window token to pass, so the keyboard is left alone.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
