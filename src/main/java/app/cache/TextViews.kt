/*
 * Extension that sets a TextView's text, or hides the view with GONE when the text is null or
 * empty, so it takes no layout space.
 */
@file:JvmName("TextViews")

package app.cache

import android.view.View
import android.widget.TextView

/** Shows the text, or hides the view when there is none. */
fun TextView.setTextOrHide(value: CharSequence?) {
    if (value.isNullOrEmpty()) {
        visibility = View.GONE
    } else {
        text = value
        visibility = View.VISIBLE
    }
}
