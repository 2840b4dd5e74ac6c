/*
 * Models one analytics record: the action, category and creation time are fixed at construction,
 * set fills the data map, and the common fields stay empty until UsageManager stamps them. submit
 * goes through UsageManager.current, which throws if no manager has been built yet.
 */
package flipboard.toolbox.usage

/**
 * One usage event: what happened (action, category) with its data. The usage manager stamps the
 * common fields when the event is submitted or cached.
 */
class UsageEvent(val event_action: EventAction, val event_category: EventCategory) {
    /**
     * Insertion-ordered, so the data keys keep the order they were set in.
     */
    val event_data: MutableMap<String, Any> = LinkedHashMap()
    /**
     * Taken when the object is made, not when it is submitted or stamped.
     */
    val time = System.currentTimeMillis()

    var session_id: String? = null
    var app_version: String? = null
    var product_type: ProductType? = null
    var activated_version: String? = null
    var udid: String? = null
    /**
     * Zero until the event is stamped.
     */
    var user_id: Long = 0
    var network: String? = null
    var from_briefing: Boolean? = null
    var referring_campaign: String? = null
    var content_guide_edition: String? = null
    var app_mode: String? = null
    var network_operator: String? = null
    var variant: String? = null
    var experiments: Map<String, Int>? = null

    /** Adds a data value; a null value leaves the key out. */
    fun set(key: CommonEventData, value: Any?): UsageEvent {
        // The key is stored as the constant's name, so set(item_id, x) stores under "item_id".
        // Setting a key again replaces its value.
        if (value != null) event_data[key.name] = value
        return this
    }

    /** Hands the event to the usage manager, which forwards, caches and uploads it. */
    fun submit() {
        UsageManager.current.submit(this)
    }

    enum class ProductType { briefing_plus, android }

    enum class EventAction { crash_report, activated, display_error, playback, enter, exit, follow, unfollow, viewed }

    enum class EventCategory { general, firstlaunch, item, section, widget, metering }

    enum class CommonEventData {
        section_id, item_id, url, nav_from, type, target_id, method,
        success, time_spent, server_properties, item_partner_id, flip_count, page_count, ad_id, ad_type
    }

    enum class EventDataType { empty_token }

    companion object {
        /**
         * JvmStatic lets Java call UsageEvent.create without going through Companion.
         */
        @JvmStatic
        fun create(action: EventAction, category: EventCategory) = UsageEvent(action, category)
    }
}
