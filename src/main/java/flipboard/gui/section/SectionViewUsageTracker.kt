/*
 * Remembers the item ids it has reported, so repeated sightings send nothing; that memory lasts as
 * long as the tracker.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Sends a "viewed" usage event the first time each item of a section screen is seen. */
class SectionViewUsageTracker {
    private val viewed = HashSet<String>()

    fun trackItemView(section: Section, item: FeedItem, navFrom: String, type: String) {
        // HashSet.add is false for an id already present, so an item shown twice is reported once.
        if (viewed.add(item.id)) {
            UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.item_id, item.id)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.type, type)
                .submit()
        }
    }
}
