/*
 * Names the two axes a flip view turns pages along; VERTICAL is the default.
 */
package flipboard.gui

/** The axis a flip view's pages turn along. */
enum class FlipDirection {
    VERTICAL, HORIZONTAL;

    companion object {
        /** Pages turn upwards, like a magazine held in portrait. */
        val default = VERTICAL
    }
}
