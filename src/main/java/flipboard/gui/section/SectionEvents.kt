/*
 * Declares a message bus keyed by event type and the one event sent on it, which carries a section
 * id and a duration.
 */
package flipboard.gui.section

import app.rx.MessageStream

/** Events about sections, for whoever keeps their usage. */
object SectionEvents {
    enum class Type { USAGE_TIME }

    @JvmField
    val bus = MessageStream<MessageStream.Message<Type>, Type>()
}

/** A screen showed the section's items for this many milliseconds. */
class SectionUsageTimeEvent(val sectionId: String, val millis: Long) :
    MessageStream.Message<SectionEvents.Type>(SectionEvents.Type.USAGE_TIME)
