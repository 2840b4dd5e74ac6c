/*
 * Sends ad metrics as background HTTP GETs: trackMetric and trackClick feed trackMetricValue,
 * which builds the query parameters, and trackUrls then hits every URL of the metric. Each URL is
 * resolved against the configured content URL, gets the parameters added to its query, and is
 * enqueued on the app's shared OkHttp client. Failures are only logged and responses are closed
 * unread, so callers never wait and never learn the outcome.
 */
package flipboard.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import flipboard.model.Ad;
import flipboard.util.Log2;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends ad metrics: each metric is a list of URLs that the ad service gave, hit in the background.
 * A relative URL is taken against the content service.
 */
public final class AdTracker {
    private static final Log2 log = Log2.create("ads");

    private AdTracker() {
    }

    /** Hits the metric's URLs with the ad's id, whether it played fullscreen and whether it was opened from the briefing. */
    public static void trackMetric(List<String> metric, Ad ad, boolean fullscreen, boolean openedFromBriefing) {
        // Passes -1 so no value parameter is added, and no extra parameters.
        trackMetricValue(metric, -1, ad, fullscreen, null, openedFromBriefing);
    }

    /** As trackMetric, with a value (a count, a time in ms; below 0: none) and any extra parameters. */
    public static void trackMetricValue(List<String> metric, long value, Ad ad, boolean fullscreen,
                                        Map<String, String> extraParams, boolean openedFromBriefing) {
        // Extra parameters go in first, so value, ad_id, fullscreen and briefing overwrite any of
        // the same name.
        Map<String, String> params = new HashMap<>();
        if (extraParams != null) {
            params.putAll(extraParams);
        }
        // A value of 0 is still sent; only a negative one is left out.
        if (value >= 0) {
            params.put("value", String.valueOf(value));
        }
        // Without an ad, no ad_id parameter is added.
        if (ad != null) {
            params.put("ad_id", String.valueOf(ad.ad_id));
        }
        params.put("fullscreen", String.valueOf(fullscreen));
        params.put("briefing", String.valueOf(openedFromBriefing));
        trackUrls(metric, params);
    }

    /** A click: the ad's click metric, and the third-party click trackers as they are. */
    public static void trackClick(List<String> clickValue, List<String> clickTrackingUrls, Ad ad, boolean openedFromBriefing) {
        // The click metric is sent with fullscreen true.
        trackMetric(clickValue, ad, true, openedFromBriefing);
        // Third-party click URLs get an empty map, so nothing is added to their query; a relative
        // one is still resolved against the content URL.
        trackUrls(clickTrackingUrls, Collections.<String, String>emptyMap());
    }

    /** Opens the page the ad leads to, over the section the ad was shown in. */
    public static void openAdClick(Activity activity, Section section, Ad ad, String url) {
        // A null URL opens nothing.
        if (url != null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /** Hits each URL with the parameters added. */
    public static void trackUrls(List<String> urls, Map<String, String> params) {
        // A null list sends nothing.
        if (urls == null) {
            return;
        }
        // Parsed once per call; if the content URL doesn't parse, every metric URL must be
        // absolute on its own.
        HttpUrl base = HttpUrl.parse(ServiceConfig.current().contentUrl);
        for (String url : urls) {
            // HttpUrl.resolve keeps an absolute URL as it is and joins a relative one to the base,
            // as a browser would for a link.
            HttpUrl target = base != null ? base.resolve(url) : HttpUrl.parse(url);
            // A URL that can't be resolved is logged and skipped; the rest of the list is still
            // sent.
            if (target == null) {
                log.warning("bad metric url %s", url);
                continue;
            }
            HttpUrl.Builder builder = target.newBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Each parameter is appended to the URL's own query, with the builder doing the
                // encoding.
                builder.addQueryParameter(param.getKey(), param.getValue());
            }
            Request request = new Request.Builder().url(builder.build()).build();
            // enqueue runs the call on OkHttp's dispatcher threads, so this loop returns without
            // waiting.
            FlipboardManager.getInstance().getHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A failed hit is only logged and is not retried.
                    log.warning("metric hit failed: %s", e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // The body is never read, but closing the response lets OkHttp reuse its
                    // connection.
                    response.close();
                }
            });
        }
    }
}
