/*
 * Static reporting helpers for a video ad. Each call sends the matching impression metric through
 * AdTracker when metric values exist, and the progress and pause calls also hit the VAST tracking
 * URLs listed for their event. Progress also tells the verification tracker the quarter, the
 * duration and the current music volume.
 */
package flipboard.gui.board;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.ads.VerificationTracker;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.service.AdTracker;

/**
 * Reports how a video ad is watched: its impression metrics, VAST events and verification events.
 */
public final class BoardUsage {
    private BoardUsage() {
    }

    /**
     * Fires, once each (fired[0..4] records it), the metrics of every quarter reached: 0, 25, 50,
     * 75 and 100 percent.
     */
    public static void trackProgress(FeedItem item, int percent, AdMetricValues values, VerificationTracker tracker,
                                     int durationMs, Activity activity, Map<String, List<String>> trackingEvents,
                                     boolean[] fired, boolean fullscreen, boolean openedFromBriefing) {
        Ad ad = item == null ? null : item.getFlintAd();
        // Walks up through the quarters and stops at the first one not yet reached. With nothing
        // fired, 60 percent fires quarters 0, 1 and 2, and a later 80 fires only quarter 3. The
        // length of fired caps the number of quarters, and each quarter is marked before it is
        // tracked, so it fires only once.
        for (int quarter = 0; quarter < fired.length && percent >= quarter * 25; quarter++) {
            if (fired[quarter]) {
                continue;
            }
            fired[quarter] = true;
            if (values != null) {
                AdTracker.trackMetric(values.getProgress(quarter), ad, fullscreen, openedFromBriefing);
            }
            AdTracker.trackUrls(trackingEvents.get(VerificationTracker.QUARTERS[quarter]), Collections.<String, String>emptyMap());
            if (tracker != null) {
                AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                // The music volume as a fraction from 0 to 1: 7 of 15 gives about 0.47.
                float volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                tracker.onProgress(quarter, durationMs, volume);
            }
        }
    }

    public static void trackPause(AdMetricValues values, Ad ad, Map<String, List<String>> trackingEvents, boolean openedFromBriefing) {
        if (values != null) {
            // A pause is always reported as fullscreen.
            AdTracker.trackMetric(values.pause, ad, true, openedFromBriefing);
        }
        AdTracker.trackUrls(trackingEvents.get("pause"), Collections.<String, String>emptyMap());
    }

    public static void trackScrubBackward(AdMetricValues values, Ad ad, boolean openedFromBriefing) {
        if (values != null) {
            AdTracker.trackMetric(values.scrub_backward, ad, true, openedFromBriefing);
        }
    }
}
