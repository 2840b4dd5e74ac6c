/*
 * Forwards a long click from any view to the target carousel item.
 */
package flipboard.gui.section.item

import android.view.View

internal class CarouselLongClickForwarder internal constructor(private val target: CarouselItemView) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        return target.performLongClick()
    }
}
