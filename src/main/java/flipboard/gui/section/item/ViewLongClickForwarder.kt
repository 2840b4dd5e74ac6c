package flipboard.gui.section.item

import android.view.View

/** A simple long click handler that invokes the target view's long click handler.  */
internal class ViewLongClickForwarder internal constructor(private val target: ArticleItemView) : View.OnLongClickListener {
    /**
     * Returns the target's result, so the press is consumed only if the target handled it.
     */
    override fun onLongClick(view: View): Boolean {
        return target.performLongClick()
    }
}
