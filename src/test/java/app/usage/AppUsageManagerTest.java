/*
 * Runs the app's usage reporting end to end under Robolectric. It covers the session id built from
 * the launch count, submitted events going to the analytics log and then to a local ContentServer
 * set as the content url, and crash reports held until the next upload. The network is switched by
 * replacing the shadow ConnectivityManager's active network and broadcasting the change. Uploads
 * are followed through the network manager's active-upload counter and the server's kept
 * usage_events.
 */
package app.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import flipboard.app.FlipboardApplication;
import flipboard.service.FlipboardManager;
import flipboard.service.ServiceConfig;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageEvent.CommonEventData;
import flipboard.toolbox.usage.UsageEvent.EventAction;
import flipboard.toolbox.usage.UsageEvent.EventCategory;
import standin.ContentServer;
import standin.UsageEndpoints;

@RunWith(RobolectricTestRunner.class)
public class AppUsageManagerTest {
    private final FlipboardApplication app = (FlipboardApplication) RuntimeEnvironment.getApplication();
    /**
     * Every server a test starts, so teardown stops them all, including one a test replaced
     * midway.
     */
    private final List<ContentServer> servers = new ArrayList<>();
    private Thread.UncaughtExceptionHandler originalHandler;

    @Before
    public void setUp() {
        originalHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        // The crash test and app start install their own default handler; restoring the saved one
        // keeps later tests from running through it.
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
        servers.forEach(ContentServer::stop);
    }

    private SharedPreferences prefs() {
        return FlipboardManager.getInstance().getSharedPreferences();
    }

    private ContentServer startServer() throws Exception {
        ContentServer server = ContentServer.start(0);
        servers.add(server);
        // Usage uploads go to whatever content url is stored, so this sends them to the new
        // server.
        ServiceConfig.setContentUrl(prefs(), server.url());
        return server;
    }

    private String today() {
        Calendar cal = Calendar.getInstance();
        // The session id's expected prefix: two-digit year and three-digit day of year, each zero
        // padded and followed by a dash; e.g. day 9 gives 009. Locale.US keeps the digits ASCII so
        // the id's regex check holds.
        return String.format(Locale.US, "%02d-%03d-", cal.get(Calendar.YEAR) % 100, cal.get(Calendar.DAY_OF_YEAR));
    }

    private static JsonArray awaitEvents(ContentServer server, int count) throws InterruptedException {
        // Polls every 50 ms up to 100 times, about five seconds, and then returns what is kept
        // even if short, leaving the size check to the caller. With count 0 it returns at once,
        // which checks that nothing has been uploaded yet.
        for (int i = 0; i < 100 && UsageEndpoints.kept(server, "usage_events").size() < count; i++) {
            Thread.sleep(50);
        }
        return UsageEndpoints.kept(server, "usage_events");
    }

    /** Waits until no upload is in progress (startingUpload and finishedUpload balance). */
    private static void awaitUploadsDone() throws InterruptedException {
        AtomicInteger active = FlipboardManager.getInstance().getNetworkManager().getActiveUploads();
        // Up to 200 polls of 50 ms, about ten seconds, before the final check reports an upload
        // still running.
        for (int i = 0; i < 200 && active.get() > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, active.get());
    }

    private void setNetwork(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast to the app's receivers before returning,
        // so the caller sees the new network state at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appStartBuildsManagersAndSessionFromStoredLaunchCount() {
        assertNotNull(FlipboardManager.getInstance());
        // The application's start before the test counted launch 1, hence the suffix 01.
        assertEquals(today() + "01", AppUsageManager.Companion.getInstance().getSessionId());

        prefs().edit().putInt("launchCount", 41).commit();
        // A second onCreate counts one more launch: the stored 41 becomes 42, both in the
        // preferences and in the id.
        app.onCreate();
        assertEquals(today() + "42", AppUsageManager.Companion.getInstance().getSessionId());
        assertEquals(42, prefs().getInt("launchCount", 0));
    }

    @Test
    public void sessionIdCountsLaunchesAndWrapsAt100() {
        AppUsageManager usage = AppUsageManager.Companion.getInstance();
        prefs().edit().putInt("launchCount", 199).putInt("currentVersionLaunchCount", 7).commit();
        // Each refresh adds one to both counters: 199 becomes 200 and 7 becomes 8. The id shows
        // the launch count's last two digits, so 200 reads as 00.
        usage.refreshSession();
        assertEquals(200, prefs().getInt("launchCount", 0));
        assertEquals(8, prefs().getInt("currentVersionLaunchCount", 0));
        assertEquals(today() + "00", usage.getSessionId());
        assertTrue(usage.getSessionId().matches("\\d{2}-\\d{3}-\\d{2}"));

        usage.refreshSession();
        assertEquals(today() + "01", usage.getSessionId());
        // The manager's refreshSession advances the same counter, giving 02.
        FlipboardManager.getInstance().refreshSession();
        assertEquals(today() + "02", usage.getSessionId());
    }

    @Test
    public void submittedEventIsForwardedAndUploadedOnceNetworkIsBack() throws Exception {
        ContentServer server = startServer();
        setNetwork(false);
        UsageEvent.create(EventAction.display_error, EventCategory.general)
                .set(CommonEventData.type, "empty_token")
                .set(CommonEventData.item_id, null)
                .submit();

        // Submit logs to analytics at once, whatever the network. The name joins category and
        // action, and the null item_id is dropped, leaving type as the bundle's only entry.
        List<Pair<String, Bundle>> logged = FlipboardManager.getInstance().getAnalytics().getEvents();
        Pair<String, Bundle> last = logged.get(logged.size() - 1);
        assertEquals("general_display_error", last.first);
        assertEquals("empty_token", last.second.getString("type"));
        assertEquals(1, last.second.size());
        assertEquals(0, awaitEvents(server, 0).size());

        // Reconnecting alone sends the queued event; no further submit is made.
        setNetwork(true);
        JsonArray events = awaitEvents(server, 1);
        assertEquals(1, events.size());
        JsonObject event = events.get(0).getAsJsonObject();
        AppUsageManager usage = AppUsageManager.Companion.getInstance();
        assertEquals("display_error", event.get("event_action").getAsString());
        assertEquals("general", event.get("event_category").getAsString());
        assertEquals("empty_token", event.getAsJsonObject("event_data").get("type").getAsString());
        assertEquals(usage.getSessionId(), event.get("session_id").getAsString());
        assertEquals(FlipboardManager.getInstance().getUdid(), event.get("udid").getAsString());
        assertEquals("4.2.32-4794", event.get("app_version").getAsString());
        assertEquals("4.2.32", event.get("activated_version").getAsString());
        // Network reads none although the upload happens online, so it was taken when the event
        // was submitted.
        assertEquals("none", event.get("network").getAsString());
        assertEquals("android", event.get("product_type").getAsString());
        assertEquals("phone", event.get("app_mode").getAsString());
        assertEquals(0, event.get("user_id").getAsLong());
        // Waits for the upload to end so it does not spill into the next test.
        awaitUploadsDone();
    }

    @Test
    public void crashIsCachedAndFailedUploadKeptUntilTheNextUpload() throws Exception {
        ContentServer server = startServer();
        List<Throwable> handedOn = new ArrayList<>();
        // Records what the app's crash handler passes on, in place of the default, which would end
        // the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        // onCreate runs after the handler above is set, so the app's own handler is installed over
        // it and hands crashes on to it.
        app.onCreate();
        FlipboardManager.getInstance().getCrashInfo().lastSectionId = "section-1";
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        worker.start();
        // The uncaught handler runs on the dying thread before it ends, and join waits for that,
        // so the crash has been handled by the next line.
        worker.join();
        assertEquals(1, handedOn.size());
        // The crash is kept, not uploaded on its own.
        assertEquals(0, awaitEvents(server, 0).size());

        server.stop();
        UsageEvent.create(EventAction.activated, EventCategory.firstlaunch).set(CommonEventData.nav_from, "offline").submit();
        // With the server stopped this upload fails; waiting for it to end means the next server
        // only sees a later attempt.
        awaitUploadsDone();

        ContentServer next = startServer();
        UsageEvent.create(EventAction.activated, EventCategory.firstlaunch).set(CommonEventData.nav_from, "back").submit();
        // One upload to the new server carries three events in order: the cached crash, the event
        // whose upload failed, then the new one.
        JsonArray events = awaitEvents(next, 3);
        assertEquals(3, events.size());
        JsonObject crash = events.get(0).getAsJsonObject();
        assertEquals("crash_report", crash.get("event_action").getAsString());
        JsonObject data = crash.getAsJsonObject("event_data");
        // The report's type is the exception's class name, its target_id is the crashing thread's
        // name and its section_id the value set before the crash; no item_id was recorded.
        assertEquals("java.lang.IllegalStateException", data.get("type").getAsString());
        assertEquals("worker", data.get("target_id").getAsString());
        assertEquals("section-1", data.get("section_id").getAsString());
        assertNull(data.get("item_id"));
        assertEquals("offline", events.get(1).getAsJsonObject().getAsJsonObject("event_data").get("nav_from").getAsString());
        assertEquals("back", events.get(2).getAsJsonObject().getAsJsonObject("event_data").get("nav_from").getAsString());
    }
}
