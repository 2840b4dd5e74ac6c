/*
 * Reads the service addresses from the shared preferences afresh on each current() call, so a
 * change made by setContentUrl shows in the next snapshot without a restart.
 */
package flipboard.service;

import android.content.SharedPreferences;

/**
 * The addresses of the services the app talks to. They are settings (the app's shared
 * preferences), so a build, a test or the run command points the app at a server of its choice.
 */
public class ServiceConfig {
    public static final String PREF_CONTENT_URL = "service_content_url";
    public static final String PREF_USAGE_URL = "service_usage_url";

    /** Base URL of the content service, ending in '/'. */
    public final String contentUrl;
    /** Where usage events are uploaded. */
    public final String usageV2Host;

    private ServiceConfig(String contentUrl, String usageV2Host) {
        this.contentUrl = contentUrl;
        this.usageV2Host = usageV2Host;
    }

    public static ServiceConfig current() {
        SharedPreferences prefs = FlipboardManager.getInstance().getSharedPreferences();
        String content = prefs.getString(PREF_CONTENT_URL, "");
        // The base is normalized here, not in the preferences, so that relative paths can be
        // appended to it.
        if (!content.endsWith("/")) {
            content = content + "/";
        }
        // The usage default is built from the normalized base: a base saved as .../api becomes
        // .../api/, and the usage address becomes .../api/v2/usage unless PREF_USAGE_URL is saved.
        return new ServiceConfig(content, prefs.getString(PREF_USAGE_URL, content + "v2/usage"));
    }

    /** Points the app at a content service; the usage URL follows unless it was set on its own. */
    public static void setContentUrl(SharedPreferences prefs, String url) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // current() sees the new URL right away.
        prefs.edit().putString(PREF_CONTENT_URL, url).apply();
    }
}
