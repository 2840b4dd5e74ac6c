package app.toolkit

/**
 * App-wide switches of the toolkit layer.
 */
object Toolkit {
    /** Set for debug builds; LoggingObserver prints swallowed errors only then. */
    @JvmField
    var debug: Boolean = false
}
