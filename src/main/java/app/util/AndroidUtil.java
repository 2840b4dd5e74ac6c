/*
 * Converts dp to pixels by multiplying by the display density; 10 dp at density 2.0 gives 20 px.
 */
package app.util;

import android.content.Context;

/** Screen-unit helpers. */
public final class AndroidUtil {
    private AndroidUtil() {
    }

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
