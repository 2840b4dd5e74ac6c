package com.adjust.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the attribution SDK (no registry serves it): it sends nothing and keeps the events
 * it is given, in order, in {@link #trackedEvents}.
 */
public class Adjust {
    public static final List<AdjustEvent> trackedEvents = new CopyOnWriteArrayList<>();

    /**
     * The real SDK drops events tracked before it is started; this keeps all.
     */
    public static void trackEvent(AdjustEvent event) {
        trackedEvents.add(event);
    }
}
