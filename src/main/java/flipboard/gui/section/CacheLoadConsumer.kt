/*
 * Removes the placeholder item with id "cache" on the first event only; the shared flag turns
 * later events into no-ops.
 */
package flipboard.gui.section

import kotlin.jvm.internal.Ref

class CacheLoadConsumer<T>(private val firstLoad: Ref.BooleanRef, private val paginator: Paginator) : io.reactivex.functions.Consumer<T> {
    override fun accept(event: T) {
        if (firstLoad.element) {
            firstLoad.element = false
            paginator.removeItemById("cache")
        }
    }
}
