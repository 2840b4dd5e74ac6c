/*
 * Drains an iterator, such as the one readValues returns, into a list.
 */
package app.json

object JsonIterators {
    /** Reads the rest of the values; fails as the reading does on malformed JSON. */
    @JvmStatic
    fun <T> toList(values: Iterator<T>): List<T> = values.asSequence().toList()
}
