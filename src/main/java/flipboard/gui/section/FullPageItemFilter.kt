/*
 * Passes only section events of the FullPageItem subtype and drops all others.
 */
package flipboard.gui.section

import flipboard.service.Section

internal object FullPageItemFilter : io.reactivex.functions.Predicate<Section.Event> {
    override fun test(it: Section.Event): Boolean {
        return it is Section.Event.FullPageItem
    }
}
