/*
 * Lists what a section's feed page asks of a view that shows one item, beyond the view that
 * ViewProvider supplies. bind fills the view for an item of a section. The other calls report
 * visibility, autoplay and clicks. Each default does nothing, returns its argument unchanged or
 * acts on the whole view, so a simple view needs only item and bind.
 */
package flipboard.gui.section.item

import android.view.View
import app.toolbox.recycler.ViewProvider
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A view that shows one item of a section's feed. The section screen binds it, tells it when it
 * is seen and wires its clicks; a view overrides what it does differently from the defaults.
 */
interface ItemPresenter : ViewProvider {
    val item: FeedItem

    fun bind(section: Section, item: FeedItem)

    /** Sets the listener of one of the item's actions; by default the child view with that id, if any. */
    fun setActionClickListener(id: Int, onClickListener: View.OnClickListener) {
        // When no child has this id, findViewById returns null and no listener is set, with no
        // error.
        view.findViewById<View>(id)?.setOnClickListener(onClickListener)
    }

    /** The space a header overlaps at the top; returns whether the view makes room for it. */
    fun setTopOffset(topOffset: Int): Boolean = false

    /** Starts playing inline where the view can; returns whether the user had interacted. */
    fun startAutoPlay(interacted: Boolean): Boolean = interacted

    /**
     * By default the item offers no story view.
     */
    fun canStoryView(): Boolean = false

    /** The view came on screen or left it; returns the visibility it acted on. */
    fun onVisibilityChanged(visible: Boolean): Boolean = visible

    /** The listener of the item at this index in the view; a view of one item is clicked as a whole. */
    fun setOnItemClickListener(index: Int, listener: View.OnClickListener) {
        view.setOnClickListener(listener)
    }

    /** Whether the view spans the page's width rather than a column. */
    fun isFullWidth(): Boolean = true

    /** Whether the item at this index opens when tapped. */
    fun isEnabledFor(index: Int): Boolean = true

    /** The view left its page for good; a view holding players or timers releases them. */
    fun onDetached() = Unit
}
