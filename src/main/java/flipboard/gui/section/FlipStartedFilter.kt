/*
 * Lets through only flip events whose type is FLIP_STARTED and drops every other type.
 */
package flipboard.gui.section

import flipboard.app.flipview.FlipEvents

internal object FlipStartedFilter : io.reactivex.functions.Predicate<FlipEvents.Event> {
    override fun test(it: FlipEvents.Event): Boolean {
        return it.type == FlipEvents.Type.FLIP_STARTED
    }
}
