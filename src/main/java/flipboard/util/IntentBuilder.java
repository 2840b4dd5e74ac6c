package flipboard.util;

import android.content.Context;
import android.content.Intent;

/** Intents for the app's screens, with the extras each reads. */
public final class IntentBuilder {
    private IntentBuilder() {
    }

    /** The app's start screen showing the section, or null when the app has none. */
    public static Intent buildSectionIntent(Context context, String sectionId, String navFrom) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return intent == null ? null : intent.putExtra("sid", sectionId).putExtra("flipboard_nav_from", navFrom);
    }
}
