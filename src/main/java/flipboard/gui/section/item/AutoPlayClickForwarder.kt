package flipboard.gui.section.item

import android.view.View

/** A simple click handler that invokes our parent view click handler.  */
internal class AutoPlayClickForwarder internal constructor(private val autoPlayView: AutoPlayVideoView) : View.OnClickListener {
    /**
     * The tapped view is ignored; the AutoPlayVideoView receives the click instead.
     */
    override fun onClick(v: View) {
        autoPlayView.performClick()
    }
}
