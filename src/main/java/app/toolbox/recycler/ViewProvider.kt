/*
 * Contract for objects that supply the single view standing for them on screen.
 */
package app.toolbox.recycler

import android.view.View

/** Something shown on screen by one view, which a list or page puts in its place. */
interface ViewProvider {
    val view: View
}
