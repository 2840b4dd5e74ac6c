/*
 * Decides for each feed item whether a feed leaves it out. It compares the host of the item's
 * source URL with the muted hosts saved in the shared preferences and, when asked, looks at the
 * item's read state.
 */
package flipboard.service;

import android.net.Uri;

import java.util.Collections;

import flipboard.model.FeedItem;

/** Leaves out of the feeds the items the user does not want: from a muted source (setting "muted_sources", web hosts), or read. */
public class ItemFilter {
    public boolean isFiltered(FeedItem item, boolean hideRead) {
        if (item == null) {
            return false;
        }
        // Muting matches the exact host string, so another subdomain of a muted site passes. An
        // item without a source URL is checked with a null host.
        String host = item.getSourceURL() == null ? null : Uri.parse(item.getSourceURL()).getHost();
        return FlipboardManager.getInstance().getSharedPreferences().getStringSet("muted_sources", Collections.<String>emptySet()).contains(host)
                || hideRead && item.isRead();
    }
}
