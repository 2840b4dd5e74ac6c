package com.adjust.sdk;

/**
 * STAND-IN for the attribution SDK's event (no registry serves the SDK): an event token to track.
 */
public class AdjustEvent {
    private final String eventToken;

    /**
     * Any token is kept; the real SDK rejects malformed tokens.
     */
    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public String getEventToken() {
        return eventToken;
    }
}
