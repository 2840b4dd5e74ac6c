package flipboard.gui.section.item

import android.view.View

/** A simple click handler that invokes the target view's click handler.  */
internal class ViewClickForwarder internal constructor(private val target: ArticleItemView) : View.OnClickListener {
    /**
     * The clicked view is ignored; the click is replayed on the ArticleItemView.
     */
    override fun onClick(view: View) {
        target.performClick()
    }
}
