/*
 * Stacks a subhead at the bottom of the page, a header directly above it, and an image filling the
 * space that remains from the top padding down. Inflating the layout in init must come before the
 * three property initializers, which look up the children it creates. Measurement hands the image
 * whatever height the two text views leave over, and layout follows the same bottom-up order.
 */
package flipboard.gui

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import app.R

class CurationEduPageView constructor(context: Context) : PageLayoutView(context) {

    init {
        LayoutInflater.from(context).inflate(R.layout.curation_edu_page, this)
    }

    val headerTextView: TextView = findViewById(R.id.curation_edu_page_header)
    val subheadTextView: TextView = findViewById(R.id.curation_edu_page_subhead)
    val imageView: ImageView = findViewById(R.id.curation_edu_page_image)

    /**
     * Positions children bottom-up: each layoutBottom call's returned value is subtracted from
     * currentH, so the header's bottom lands where the subhead's top is, and the image box runs
     * from paddingTop to the final currentH.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        val contentW = r - l - paddingRight
        val contentH = b - t - paddingBottom
        var currentH = contentH
        currentH -= LayoutHelper.layoutBottom(subheadTextView, currentH, paddingLeft, contentW, 1)
        currentH -= LayoutHelper.layoutBottom(headerTextView, currentH, paddingLeft, contentW, 1)
        LayoutHelper.layoutBox(imageView, paddingLeft, paddingTop, contentW, currentH)
    }

    /**
     * The text views are measured first and their summed heights are passed as heightUsed, so the
     * image is measured against only the leftover height; the view itself always takes the sizes
     * given by both specs.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var measuredHeight = 0
        measure(subheadTextView, widthMeasureSpec, heightMeasureSpec)
        measuredHeight += LayoutHelper.heightOf(subheadTextView)
        measure(headerTextView, widthMeasureSpec, heightMeasureSpec)
        measuredHeight += LayoutHelper.heightOf(headerTextView)
        measureChildWithMargins(imageView, widthMeasureSpec, 0, heightMeasureSpec, measuredHeight)
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
    }
}
