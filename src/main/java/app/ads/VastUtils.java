/*
 * Null-safe readers of a Vast ad's tracking events, click-tracking URLs, duration and
 * click-through URL. Each checks both the ad and the field and falls back to an empty map or list,
 * 0 or null, so callers need no null checks of their own.
 */
package app.ads;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import flipboard.model.Vast;

/**
 * Reads a VAST ad's tracking data; a missing ad or part gives an empty one.
 */
public final class VastUtils {
    private VastUtils() {
    }

    /** Event name ("start", "firstQuartile", "pause", ...) to the URLs to hit. */
    public static Map<String, List<String>> getTrackingEvents(Vast vast) {
        return vast == null || vast.trackingEvents == null ? Collections.<String, List<String>>emptyMap() : vast.trackingEvents;
    }

    public static List<String> getClickTrackingUrls(Vast vast) {
        return vast == null || vast.clickTracking == null ? Collections.<String>emptyList() : vast.clickTracking;
    }

    /** The ad's length in ms; 0 when it gives none. */
    public static int getDuration(Vast vast) {
        if (vast == null || vast.duration == null) {
            return 0;
        }
        String[] parts = vast.duration.split(":");
        // The duration is hours:minutes:seconds, and the seconds may be fractional: "00:01:30.5"
        // gives (0*3600 + 1*60 + 30.5) * 1000 = 90500 ms.
        return (int) ((Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Double.parseDouble(parts[2])) * 1000);
    }

    public static String getClickThroughUrl(Vast vast) {
        return vast == null ? null : vast.clickThrough;
    }
}
