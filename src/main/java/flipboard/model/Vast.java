/*
 * Holds a VAST ad's tracking as plain fields; trackingEvents maps each playback event name to the
 * URLs hit for it.
 */
package flipboard.model;

import java.util.List;
import java.util.Map;

/**
 * A VAST video ad's tracking data: the URLs to hit for each playback event and on a click, and
 * where a click leads.
 */
public class Vast {
    public Map<String, List<String>> trackingEvents;
    public List<String> clickTracking;
    public String clickThrough;
    /** The ad's length, "HH:MM:SS" or "HH:MM:SS.mmm". */
    public String duration;
}
