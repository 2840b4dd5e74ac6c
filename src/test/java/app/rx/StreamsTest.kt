/*
 * Checks that neither stream replays: what is emitted or posted before a subscriber arrives is not
 * delivered to it, only what comes after.
 */
package app.rx

import org.junit.Test

class StreamsTest {
    enum class Kind { ADDED }

    class Note(val text: String) : MessageStream.Message<Kind>(Kind.ADDED)

    @Test
    fun eventStreamSubscriberSeesOnlyLaterItems() {
        val stream = EventStream<String>()
        stream.emit("before")
        val observer = stream.getObservable().test()
        stream.emit("after")
        observer.assertValues("after")
    }

    @Test
    fun messageStreamSubscriberSeesOnlyLaterMessages() {
        val stream = MessageStream<Note, Kind>()
        stream.post(Note("before"))
        // Each event becomes its kind paired with its text, so one assertion checks both.
        val observer = stream.getEvents().map { it.message to it.text }.test()
        stream.post(Note("after"))
        observer.assertValues(Kind.ADDED to "after")
    }
}
