/*
 * Wraps android.util.Log in named logs, each with a tag fixed at construction. Every level method
 * formats its message the same way and writes under that tag.
 */
package flipboard.util;

import android.util.Log;

import java.util.Locale;

/**
 * A named log: its lines go to the Android log under "flipboard: name" ("flipboard" for main).
 * Messages are format strings with their arguments.
 */
public class Log2 {
    public static final String tagPrefix = "flipboard";
    public static final Log2 main = new Log2(null);

    /** The log's name; null for main. */
    public final String name;
    private final String tag;

    private Log2(String name) {
        this.name = name;
        // A log named trace gets the tag "flipboard: trace".
        tag = name == null ? tagPrefix : tagPrefix + ": " + name;
    }

    /** Whether debug lines of this log are written (Log.isLoggable at DEBUG for its tag). */
    public boolean isEnabled() {
        return Log.isLoggable(tag, Log.DEBUG);
    }

    public static Log2 create(String name) {
        return new Log2(name);
    }

    public void debug(String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public void info(String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public void warning(String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public void error(String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    public void error(Throwable t) {
        // String.valueOf writes "null" when the throwable has no message, and the stack trace goes
        // with the line.
        Log.e(tag, String.valueOf(t.getMessage()), t);
    }

    private static String format(String format, Object... args) {
        // Without arguments the text goes out as it is, so a lone % is not read as a format. With
        // arguments, Locale.US keeps digits and separators the same whatever the device language.
        return args.length == 0 ? format : String.format(Locale.US, format, args);
    }
}
