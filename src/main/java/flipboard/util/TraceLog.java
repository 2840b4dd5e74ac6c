/*
 * Writes each point at debug level with the calling thread's name, for example "load on main".
 */
package flipboard.util;

/** Trace points of the app's flows, in their own log ("trace"). */
public final class TraceLog {
    private static final Log2 log = Log2.create("trace");

    private TraceLog() {
    }

    public static void log(String point) {
        log.debug("%s on %s", point, Thread.currentThread().getName());
    }
}
