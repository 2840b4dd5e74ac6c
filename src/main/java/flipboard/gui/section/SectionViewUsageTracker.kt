package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData

/** Records the items seen in a section's feed: a usage event the first time each is shown. */
class SectionViewUsageTracker {
    private val viewed = HashSet<String>()

    fun trackItemView(section: Section, item: FeedItem, navFrom: String, type: String) {
        if (viewed.add(item.id ?: return)) {
            UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.item)
                    .set(CommonEventData.section_id, section.remoteId)
                    .set(CommonEventData.item_id, item.id)
                    .set(CommonEventData.nav_from, navFrom)
                    .set(CommonEventData.type, type)
                    .submit()
        }
    }
}
