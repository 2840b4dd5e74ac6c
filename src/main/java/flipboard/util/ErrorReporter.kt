/*
 * Logs a throwable and sends its text through logToServer, with the extra detail on a second line
 * when one is given.
 */
package flipboard.util

/** Reports unexpected errors: to the log, and as a line to the service's log. */
object ErrorReporter {
    @JvmStatic
    fun report(t: Throwable, extra: String? = null) {
        Log2.main.error(t)
        logToServer(if (extra == null) t.toString() else "$t\n$extra")
    }
}
