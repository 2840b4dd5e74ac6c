/*
 * Decides an item's access from its service's monthly free limit, and counts opened items per
 * service and month in the shared preferences. getAccessState reads the count, onItemOpened raises
 * it, and both build the same month key.
 */
package flipboard.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;

/**
 * Metering: a metered service's items are free to a reader without an account with the service
 * up to its monthly limit (ConfigService.meteringLimit); then access is NONE.
 */
public final class MeteringHelper {
    public enum AccessState {
        /** No access: the free items of the month are used up. */
        NONE,
        /** Free items are left this month. */
        METERED,
        /** Not metered, or the user has an account with the service. */
        FULL
    }

    /** How the user left a metered view. */
    public enum ExitPath {
        subscribe, signIn
    }

    private MeteringHelper() {
    }

    public static AccessState getAccessState(Context context, FeedItem item) {
        FlipboardManager manager = FlipboardManager.getInstance();
        // Any of these gives FULL before the count is read: no item, metering turned off, a
        // service that is not metered, or a user account with the service.
        if (item == null || !item.getMeteringEnabled() || !manager.isMeteredService(item.getContentService())
                || manager.getUser().getAccount(item.getContentService()) != null) {
            return AccessState.FULL;
        }
        ConfigService config = manager.getConfigService(item.getContentService());
        // With a limit of 3, counts 0 to 2 give METERED and 3 or more give NONE.
        return readThisMonth(item.getContentService()) < config.meteringLimit ? AccessState.METERED : AccessState.NONE;
    }

    /** Counts an opened item against the month's free items when it is metered. */
    public static void onItemOpened(Context context, FeedItem item) {
        // Only METERED items are counted. With a limit of 3, the third opened item still counts
        // and brings the total to 3; later items are NONE and leave the count where it is.
        if (getAccessState(context, item) == AccessState.METERED) {
            String key = key(item.getContentService());
            SharedPreferences prefs = FlipboardManager.getInstance().getSharedPreferences();
            prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
        }
    }

    private static int readThisMonth(String service) {
        return FlipboardManager.getInstance().getSharedPreferences().getInt(key(service), 0);
    }

    private static String key(String service) {
        // The key holds both the service and the month, so each new month starts from a fresh
        // count of 0.
        return "metered_read_" + service + "_" + new SimpleDateFormat("yyyyMM", Locale.US).format(new Date());
    }
}
