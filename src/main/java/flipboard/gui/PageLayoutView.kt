package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * A page that measures and places its children itself (subclasses' onMeasure and onLayout), with
 * LayoutHelper's placements. Children get margin layout params; onMeasure takes the spec's size.
 */
abstract class PageLayoutView(context: Context) : ViewGroup(context) {

    /** Places measured children; each placement returns the height it took (0 for a gone view). */
    object LayoutHelper {
        /** Puts the view's bottom at bottom, between left and right (centred for CENTER_HORIZONTAL gravity). */
        fun layoutBottom(view: View, bottom: Int, left: Int, right: Int, gravity: Int): Int {
            if (view.visibility == View.GONE) return 0
            val x = if (gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.CENTER_HORIZONTAL) left + (right - left - view.measuredWidth) / 2 else left
            view.layout(x, bottom - view.measuredHeight, x + view.measuredWidth, bottom)
            return view.measuredHeight
        }

        fun layoutBox(view: View, left: Int, top: Int, right: Int, bottom: Int) {
            view.layout(left, top, right, bottom)
        }

        fun heightOf(view: View): Int = if (view.visibility == View.GONE) 0 else view.measuredHeight
    }

    /** Measures a child (not a gone one) within the specs, less its margins. */
    fun measure(child: View, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (child.visibility != View.GONE) measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
    }

    override fun generateDefaultLayoutParams() = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet?) = MarginLayoutParams(context, attrs)

    override fun generateLayoutParams(p: LayoutParams?) = MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?) = p is MarginLayoutParams
}
