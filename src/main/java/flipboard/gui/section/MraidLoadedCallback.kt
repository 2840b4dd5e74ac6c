/*
 * Runs after an MRAID view loads: stores the action's ad as pending, then finishes it.
 */
package flipboard.gui.section

internal class MraidLoadedCallback(private val action: AdPlacementAction) : () -> Unit {
    override fun invoke() {
        action.paginator.setPendingAd(action.adHolder)
        action.paginator.finishPendingAd()
    }
}
