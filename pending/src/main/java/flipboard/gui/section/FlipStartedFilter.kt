package flipboard.gui.section

import flipboard.app.flipping.FlipTracker

internal object FlipStartedFilter : io.reactivex.functions.Predicate<FlipTracker.FlipEvent> {
    override fun test(it: FlipTracker.FlipEvent): Boolean {
        // Passes only flip-started events, dropping every other flip event type.
        return it.type == FlipTracker.EventType.FLIP_STARTED
    }
}
