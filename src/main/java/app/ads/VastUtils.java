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

    public static String getClickThroughUrl(Vast vast) {
        return vast == null ? null : vast.clickThrough;
    }
}
