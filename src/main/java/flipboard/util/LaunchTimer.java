/*
 * Logs once per process the milliseconds between the process start and the first stop call; below
 * Android 7 nothing is logged.
 */
package flipboard.util;

import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

/** Measures the app's launch: from the process start to the first content screen shown. */
public final class LaunchTimer {
    private static boolean stopped;

    private LaunchTimer() {
    }

    /** Logs the launch time once, when the first content screen is shown (Android 7 and later know the process start). */
    public static synchronized void stop() {
        if (!stopped && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopped = true;
            // Both times come from the elapsed-realtime clock: a start at 10000 and a stop at
            // 12500 log 2500 ms.
            Log2.main.info("launch took %d ms", SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime());
        }
    }
}
