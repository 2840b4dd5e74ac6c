package flipboard.gui.section.item

import android.view.View

/** A simple click handler that invokes the target view's click handler.  */
internal class CarouselClickForwarder internal constructor(private val target: CarouselItemView) : View.OnClickListener {
    override fun onClick(view: View) {
        target.performClick()
    }
}
