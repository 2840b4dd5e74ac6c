/*
 * Builds and submits item usage events. An item opening sends enter, leaving it sends exit with
 * reading stats, and a widget open sends enter in the widget category. The two item events share
 * event(), which fills in the ad, item, section, navigation source and server properties.
 */
package app.usage;

import android.content.Intent;

import flipboard.model.FeedItem;
import flipboard.service.AdManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

/**
 * Usage events about items: opened, and viewed (on leaving) with how much of it was seen.
 */
public final class UsageTracker {
    private UsageTracker() {
    }

    /** serverProperties: the item's usage values to send back, when the caller has them. */
    public static void trackItemOpened(FeedItem item, Section section, String navFrom, Object serverProperties) {
        event(UsageEvent.EventAction.enter, item, section, navFrom, serverProperties).submit();
    }

    /** Leaving the item: whether its end was reached, the flips made, its pages and the time spent on it. */
    public static void trackItemViewed(FeedItem item, Section section, boolean reachedEnd, int flipCount, int pageCount,
                                       long timeSpentMs, String navFrom, Object serverProperties) {
        // success is 1 when the end was reached and 0 otherwise; the counts and the time are sent
        // as given.
        event(UsageEvent.EventAction.exit, item, section, navFrom, serverProperties)
                .set(UsageEvent.CommonEventData.success, reachedEnd ? 1 : 0)
                .set(UsageEvent.CommonEventData.flip_count, flipCount)
                .set(UsageEvent.CommonEventData.page_count, pageCount)
                .set(UsageEvent.CommonEventData.time_spent, timeSpentMs)
                .submit();
    }

    /** An item opened from a home-screen widget; the intent says where from (flipboard_nav_from). */
    public static void trackWidgetOpen(Intent intent, String sectionId, String itemId, FeedItem item) {
        // Unlike the item events, this one takes the ids directly, and item may be null, which
        // leaves server_properties null.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.widget)
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .set(UsageEvent.CommonEventData.item_id, itemId)
                .set(UsageEvent.CommonEventData.nav_from, intent.getStringExtra("flipboard_nav_from"))
                .set(UsageEvent.CommonEventData.server_properties, item == null ? null : item.findAdditionalUsage())
                .submit();
    }

    /**
     * item must not be null here, because its ad holder and id are read directly.
     */
    private static UsageEvent event(UsageEvent.EventAction action, FeedItem item, Section section, String navFrom, Object serverProperties) {
        // Both ad fields are null when the item carries no ad holder.
        AdManager.AdHolder referringAd = item.getAdHolder();
        // The section id is null when there is no section; server properties from the caller take
        // precedence over the item's own additional usage.
        return UsageEvent.create(action, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.ad_id, referringAd == null ? null : referringAd.ad.ad_id)
                .set(UsageEvent.CommonEventData.ad_type, referringAd == null ? null : referringAd.ad.ad_type)
                .set(UsageEvent.CommonEventData.item_id, item.getId())
                .set(UsageEvent.CommonEventData.section_id, section == null ? null : section.getRemoteId())
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.server_properties, serverProperties != null ? serverProperties : item.findAdditionalUsage());
    }
}
