/*
 * Keeps a running total of visible time across visible stretches. From five seconds into each
 * stretch, it ticks the listener every TICK_MS on the main looper.
 */
package flipboard.util

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/** Counts the time a view is visible and, while it is, ticks its listener every few seconds with that time. */
class VisibleTimeTracker(private val listener: Listener) {
    interface Listener {
        fun onPlaybackTick(durationMillis: Long)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var visible = false
    private var visibleSince = 0L
    private var visibleTime = 0L

    private val tick = object : Runnable {
        override fun run() {
            // Reports the banked total plus the current stretch: 3 s banked and 5 s visible now
            // reports 8000.
            listener.onPlaybackTick(visibleTime + SystemClock.elapsedRealtime() - visibleSince)
            handler.postDelayed(this, TICK_MS)
        }
    }

    fun setVisible(visible: Boolean) {
        // Repeated calls with the same value are ignored, so a stretch is neither restarted nor
        // counted twice.
        if (visible == this.visible) return
        this.visible = visible
        if (visible) {
            visibleSince = SystemClock.elapsedRealtime()
            handler.postDelayed(tick, TICK_MS)
        } else {
            visibleTime += SystemClock.elapsedRealtime() - visibleSince
            handler.removeCallbacks(tick)
        }
    }

    companion object {
        const val TICK_MS = 5000L
    }
}
