/*
 * Logs a screen_view event to the app's analytics for an activity. The event carries the name the
 * caller gives, the activity's simple class name and the activity's content type.
 */
package app.analytics;

import android.os.Bundle;

import flipboard.activities.BaseActivity;
import flipboard.service.FlipboardManager;

/** Reports the screens the user sees to analytics. */
public final class ScreenTracker {
    private ScreenTracker() {
    }

    /** A "screen_view" with the screen's name, class and the kind of content it shows. */
    public static void trackScreen(BaseActivity activity, String name) {
        Bundle params = new Bundle();
        params.putString("screen_name", name);
        params.putString("screen_class", activity.getClass().getSimpleName());
        params.putString("content_type", activity.getContentType());
        FlipboardManager.getInstance().getAnalytics().logEvent("screen_view", params);
    }
}
