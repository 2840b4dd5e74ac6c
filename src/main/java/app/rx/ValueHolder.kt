/*
 * Wraps a single read-only value, which may be null when T is nullable.
 */
package app.rx

class ValueHolder<out T>(
    val value: T
)
