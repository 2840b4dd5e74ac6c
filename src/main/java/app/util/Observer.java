/*
 * Callback contract typed by sender, message and value, so one observer can tell senders and
 * message kinds apart.
 */
package app.util;

/**
 * Told of the messages a sender sends, each with a value (e.g. a section's update progress).
 */
public interface Observer<S, M, V> {
    void onNotify(S sender, M message, V value);
}
