/*
 * Runs DetailActivity under Robolectric against a local ContentServer, with one test per kind of
 * detail content. The kinds are a web item and its history, a zoomable image, a video, an opened
 * url, an item still to be fetched, a metered item behind a roadblock, a flipmag with ad pages, a
 * briefing edition with its related page, and item time reporting. fetchNews loads the news
 * section's feed, start builds the activity from extras, and await and usage poll the main looper
 * and the server's kept events.
 */
package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.R;
import app.util.Observer;
import flipboard.gui.RoadBlock;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.item.BriefingDetailView;
import flipboard.gui.item.FlipmagDetailView;
import flipboard.gui.item.VideoDetailView;
import flipboard.gui.item.WebDetailView;
import flipboard.gui.section.LoadingSectionView;
import flipboard.gui.section.SectionEvents;
import flipboard.gui.section.SectionUsageTimeEvent;
import flipboard.gui.section.item.CarouselItemView;
import flipboard.model.ConfigSection;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionFetcher;
import flipboard.service.ServiceConfig;
import io.reactivex.observers.TestObserver;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import okhttp3.OkHttpClient;
import standin.AdEndpoints;
import standin.ContentServer;
import standin.UsageEndpoints;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    private ContentServer server;
    private Section news;

    @Before
    public void setUp() throws Exception {
        server = ContentServer.start(0);
        // Content requests, usage events and ads all go to the content url, so this sends them to
        // the new server.
        ServiceConfig.setContentUrl(FlipboardManager.getInstance().getSharedPreferences(), server.url());
        // the news section as the app opens it: a tap on the discover carousel's "News" page
        JsonElement entry = server.data.getAsJsonObject("sections").getAsJsonObject("feeds").getAsJsonArray("discover")
                .get(0).getAsJsonObject().getAsJsonArray("sections").get(0);
        CarouselItemView page = new CarouselItemView(RuntimeEnvironment.getApplication());
        page.bind(ContentServer.GSON.fromJson(entry, ConfigSection.class));
        // The click adds the section to the user, which findSection then returns.
        page.performClick();
        news = FlipboardManager.getInstance().getUser().findSection("news");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Fetches the section's two pages through the app's fetcher. */
    private void fetchNews() throws InterruptedException {
        // The first pass fetches the feed's first page and the second, with more set, the next
        // one. Each pass has its own latch and observer, removed afterwards so a later update
        // cannot count down a finished latch.
        for (boolean more : new boolean[]{false, true}) {
            CountDownLatch done = new CountDownLatch(1);
            Observer<Section, Section.Message, Object> observer = (s, message, value) -> {
                if (message == Section.Message.END_UPDATE) done.countDown();
            };
            news.addObserver(observer);
            SectionFetcher.fetch(news, more);
            assertTrue(done.await(5, TimeUnit.SECONDS));
            news.removeObserver(observer);
        }
    }

    /** Extras as key, value pairs. */
    private static ActivityController<DetailActivity> start(Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
        // Extras go in key and value pairs: Boolean and Integer values keep their type and any
        // other value is cast to String. An odd count of arguments runs past the array's end.
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) value);
            else if (value instanceof Integer) intent.putExtra((String) extras[i], (Integer) value);
            else intent.putExtra((String) extras[i], (String) value);
        }
        return Robolectric.buildActivity(DetailActivity.class, intent).setup();
    }

    /** Runs the main thread's work, and waits for the condition. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of a 30 ms real sleep and 60 ms of looper time: about three seconds of
        // wall clock and six of looper clock, so network threads and posted work both advance.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The data of an uploaded usage event of that category and action whose key has that value. */
    private JsonObject usage(String category, String action, String key, String value) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local. Each round rescans every
        // kept event, so the last match wins.
        JsonObject[] found = new JsonObject[1];
        await(() -> {
            for (JsonElement event : UsageEndpoints.kept(server, "usage_events")) {
                JsonObject object = event.getAsJsonObject(), data = object.getAsJsonObject("event_data");
                if (object.get("event_category").getAsString().equals(category) && object.get("event_action").getAsString().equals(action)
                        && data.has(key) && data.get(key).getAsString().equals(value)) {
                    found[0] = data;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void webItemGoesBackThroughItsPagesThenReturnsResult() throws Exception {
        fetchNews();
        TestObserver<Object> events = new TestObserver<>();
        // Subscribed before the activity starts, so the event sent when it finishes is caught.
        SectionEvents.bus.getEvents().cast(Object.class).subscribe(events);
        DetailActivity activity = start("sid", "news", "extra_current_item", "web1", "pages_since_last_ad", 2).get();
        WebDetailView view = (WebDetailView) activity.getContentView();
        ShadowWebView web = shadowOf(view.getWebView());
        assertEquals("https://news.example.com/park", web.getLastLoadedUrl());
        // Opening the item marks it read in its section.
        assertTrue(news.findItemById("web1").isRead());
        // The toolbar menu is checked after the page-start callback runs.
        web.getWebViewClient().onPageStarted(view.getWebView(), "https://news.example.com/park", null);
        assertTrue(((FLToolbar) activity.findViewById(R.id.toolbar)).getMenu().size() > 0);

        web.pushEntryToHistory("https://news.example.com/park");
        web.pushEntryToHistory("https://news.example.com/park/map");
        // With two history entries the first back steps the web view back to the first page and
        // keeps the activity open. The second back, with nothing earlier, finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("https://news.example.com/park", view.getWebView().getOriginalUrl());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Robolectric's back finishes without calling finish(), which returns the result
        activity.finish();
        // The result carries code 3 and hands pages_since_last_ad back unchanged, 2 in and 2 out;
        // the first bus event gives the news section's usage time.
        assertEquals(3, shadowOf(activity).getResultCode());
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("pages_since_last_ad", -1));
        assertEquals("news", ((SectionUsageTimeEvent) events.values().get(0)).getSectionId());
    }

    @Test
    public void imageUrlSavesFromTheToolbarAndATapCloses() throws Exception {
        DetailActivity activity = start("sid", "news", "detail_image_url", server.url() + "images/photo.png").get();
        FLToolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(FLToolbar.SAVE_IMAGE_MENU_ID, 0));
        // The file takes its name from the image url's last segment, in the app's external
        // pictures directory.
        File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo.png");
        await(() -> "Image saved".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(saved.length() > 0);

        ImageViewTouch image = activity.findViewById(R.id.image);
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Idling past the double-tap wait lets the down and up count as a single tap, which closes
        // the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoItemOpensTheVideoScreenOnTap() throws Exception {
        fetchNews();
        DetailActivity activity = start("sid", "news", "extra_current_item", "vid1").get();
        VideoDetailView view = (VideoDetailView) activity.getContentView();
        view.performClick();
        // The tap starts the video screen with the video's url on the server and the item and
        // section ids.
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(server.url() + "videos/harbour.mp4", video.getStringExtra("video_url"));
        assertEquals("vid1", video.getStringExtra("feed_item_id"));
        assertEquals("news", video.getStringExtra("extra_section_id"));
    }

    @Test
    public void openUrlShowsTheWebPage() {
        DetailActivity activity = start("detail_open_url", "https://news.example.com/wide", "use_wide_viewport", false).get();
        WebDetailView view = (WebDetailView) activity.getContentView();
        assertEquals("https://news.example.com/wide", shadowOf(view.getWebView()).getLastLoadedUrl());
        // The wide-viewport extra reaches the web view's settings.
        assertFalse(view.getWebView().getSettings().getUseWideViewPort());
    }

    @Test
    public void itemNotYetInItsSectionIsFetchedOrShowsNoContent() throws Exception {
        DetailActivity activity = start("sid", "news", "extra_current_item", "late1", "section_fetch_new", true).get();
        // late1 is not in the section yet, so with section_fetch_new the activity shows the
        // loading view while it fetches.
        assertTrue(activity.getContentView() instanceof LoadingSectionView);
        // late1 is on the feed's second page
        await(() -> activity.getContentView() instanceof WebDetailView);
        assertEquals("https://news.example.com/late", shadowOf(((WebDetailView) activity.getContentView()).getWebView()).getLastLoadedUrl());

        // A section with nothing behind it: the fetch finds no item, and the loading view's second
        // child shows its message.
        FlipboardManager.getInstance().getUser().addSection(new Section("empty", null, null, null, null, false));
        DetailActivity none = start("sid", "empty", "extra_current_item", "x", "section_fetch_new", true).get();
        TextView message = (TextView) ((LoadingSectionView) none.getContentView()).getChildAt(1);
        await(() -> message.getText().toString().equals("Nothing to show here yet."));
    }

    @Test
    public void meteredItemAfterTheFreeOnesShowsRoadblockToServiceLogin() throws Exception {
        fetchNews();
        for (int i = 0; i < 3; i++) {
            // The first three opens of the metered item are free and show the article.
            assertTrue(start("sid", "news", "extra_current_item", "paid1").get().getContentView() instanceof WebDetailView);
        }
        DetailActivity blocked = start("sid", "news", "extra_current_item", "paid1").get();
        RoadBlock block = (RoadBlock) blocked.getContentView();
        // The fourth open is blocked. Signing in starts the login screen for the item's service,
        // named as coming from the roadblock and without the subscribe flag, and finishes the
        // blocked screen.
        block.findViewById(R.id.roadblock_sign_in).performClick();
        Intent login = shadowOf(blocked).getNextStartedActivity();
        assertEquals("dailynews", login.getStringExtra("service"));
        assertEquals("roadblock", login.getStringExtra("extra_nav_from"));
        assertFalse(login.hasExtra("subscribe"));
        assertTrue(blocked.isFinishing());
        ServiceLoginActivity screen = Robolectric.buildActivity(ServiceLoginActivity.class, login).setup().get();
        assertEquals("https://dailynews.example.com/signin", shadowOf(screen.webView).getLastLoadedUrl());
        // The exit through the roadblock is reported as a metering event with the service as
        // target and signIn as method.
        assertEquals("signIn", usage("metering", "exit", "target_id", "dailynews").get("method").getAsString());

        // no app here opens the subscribe link: the login screen shows it
        DetailActivity again = start("sid", "news", "extra_current_item", "paid1").get();
        again.findViewById(R.id.roadblock_subscribe).performClick();
        Intent subscribe = shadowOf(again).getNextStartedActivity();
        // Subscribe starts the same login screen with the subscribe flag, which then loads the
        // service's subscribe page.
        assertTrue(subscribe.getBooleanExtra("subscribe", false));
        ServiceLoginActivity page = Robolectric.buildActivity(ServiceLoginActivity.class, subscribe).setup().get();
        assertEquals("https://dailynews.example.com/subscribe", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void flipmagGetsItsAdPagesAndTheIntroAdOnlyAfterEnoughPages() throws Exception {
        fetchNews();
        // nine pages since the last ad: the image ad goes on page 1, the missing one on 3, the MRAID one on 5
        DetailActivity activity = start("sid", "news", "extra_current_item", "mag1", "pages_since_last_ad", 9).get();
        FlipmagDetailView flipmag = (FlipmagDetailView) activity.flipView.getCurrentView().getChild();
        // Waits for the two ads that loaded to be placed, the flipmag to reach eight pages and the
        // failed ad's report to hit the server.
        await(() -> activity.adsByPage.size() == 2 && flipmag.getPageCount() == 8
                && AdEndpoints.hits(server).toString().contains("/ad/failed"));
        // Page 1 holds the image ad and page 5 the MRAID one, per the order above.
        assertEquals(11, activity.adsByPage.get(1).ad_id);
        assertEquals(13, activity.adsByPage.get(5).ad_id);
        assertTrue(AdEndpoints.hits(server).toString().contains("\"ad_id\":\"12\""));

        // the intro video ad goes right after the page read, two pages after the last ad page at the soonest
        for (int page = 1; page <= 5; page++) {
            drag(activity.flipView);
        }
        // The sleep and idle give any placement time to run, so the null check does not pass only
        // by being early. After five flips the reader is on page 5, the MRAID ad's page. The next
        // page, 6, is one past that ad and too soon, so nothing is placed.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.adsByPage.get(7));
        drag(activity.flipView);
        // The sixth flip reaches page 6; the page right after it, 7, is two past the ad on page 5,
        // so the intro ad goes there and adds a ninth page.
        await(() -> activity.adsByPage.get(7) != null);
        assertEquals(10, activity.adsByPage.get(7).ad_id);
        assertEquals(9, flipmag.getPageCount());
    }

    @Test
    public void briefingEditionAddsTheRelatedPageOnlyWithThreeItems() throws Exception {
        // Built only for its effect: nothing keeps the reference, so the test relies on
        // construction making it the instance getInstance returns, whose briefing-plus answer is
        // true.
        new FlipboardManager(RuntimeEnvironment.getApplication(), new OkHttpClient()) {
            @Override
            public boolean isBriefingPlus() {
                return true;
            }
        };
        // A section filled only with the related items that have a source magazine url, the
        // flipmags.
        Section travel = new Section("travel", null, "Travel", "flipboard", null, false);
        List<FeedItem> flipmags = new ArrayList<>();
        for (JsonElement item : server.data.getAsJsonArray("related_items")) {
            if (item.getAsJsonObject().has("sourceMagazineURL")) flipmags.add(ContentServer.GSON.fromJson(item, FeedItem.class));
        }
        travel.addItems(flipmags);
        FlipboardManager.getInstance().getUser().addSection(travel);

        // the road trip's topic has a lead item with an image and two titled posts: a related page
        DetailActivity roadTrip = start("sid", "travel", "extra_current_item", "fm1").get();
        await(() -> roadTrip.flipView.getNumberOfPages() == 2);
        assertTrue(roadTrip.flipView.getPageView(1) instanceof BriefingDetailView);
        // street food's has one post: none
        DetailActivity streetFood = start("sid", "travel", "extra_current_item", "fm2").get();
        // Absence cannot be awaited, so a fixed wait in real and looper time lets a related page
        // appear if it were going to.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, streetFood.flipView.getNumberOfPages());
    }

    /** A finger drag up: the next page. */
    private static void drag(View view) {
        // Down at y 400, a move to 200 and up 20 ms after down: a quick 200-pixel upward fling
        // that turns one page.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 200, 0));
    }

    @Test
    public void itemTimeOverTwelveHoursIsReportedAndSentAsZero() throws Exception {
        fetchNews();
        // The controller is kept so that the lifecycle can be driven to destroy, which sends the
        // exit event.
        ActivityController<DetailActivity> hour = start("sid", "news", "extra_current_item", "web1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        hour.pause().stop().destroy();
        long hourSpent = usage("item", "exit", "item_id", "web1").get("time_spent").getAsLong();
        // The looper clock moved one hour, so the time spent is at least 3,600,000 ms; the start's
        // own work may add under a second.
        assertTrue(hourSpent >= 3600000L && hourSpent < 3601000L);

        ActivityController<DetailActivity> day = start("sid", "news", "extra_current_item", "img1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(13));
        day.pause().stop().destroy();
        // Thirteen hours is past the limit, so the exit event carries zero and a time_spent report
        // goes to the log endpoint instead.
        assertEquals(0L, usage("item", "exit", "item_id", "img1").get("time_spent").getAsLong());
        await(() -> UsageEndpoints.kept(server, "log").toString().contains("time_spent=468000"));
    }
}
