/*
 * Builds explicit intents for DetailActivity with the extra keys it reads; "flipboard_nav_from" is
 * the same key that FlipboardUrlHandler puts on outgoing links.
 */
package flipboard.util;

import android.content.Context;
import android.content.Intent;

import flipboard.activities.DetailActivity;

/** Intents for the app's screens, with the extras each reads. */
public final class IntentBuilder {
    private IntentBuilder() {
    }

    /** DetailActivity showing the section's image item; showNavFrom: its toolbar says where it was opened from. */
    public static Intent buildImageIntent(Context context, String itemId, String sectionId, boolean showNavFrom, String navFrom) {
        // itemId goes under extra_current_item and sectionId under sid; a null argument is stored
        // as a null extra.
        return new Intent(context, DetailActivity.class)
                .putExtra("sid", sectionId)
                .putExtra("extra_current_item", itemId)
                .putExtra("extra_show_nav_from", showNavFrom)
                .putExtra("flipboard_nav_from", navFrom);
    }
}
