/*
 * Tests FlipmagDetailView against a ContentServer. setUp starts the server, points the content URL
 * at it, creates a bare activity and a flipmag item, and waits until the flipmag has loaded six
 * pages. The first test flips through those pages inside a PagedFlipView and on to the page after
 * them. The second drives AdManager to place ads, and the server records the impression and
 * failure reports. The third fetches related items once the page load finishes. Loading runs off
 * the main thread and posts back to it, which is why await drains the main looper between polls.
 */
package flipboard.gui.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.R;
import flipboard.activities.VideoActivity;
import flipboard.app.flipview.FlipEvents;
import flipboard.app.flipview.PagedFlipView;
import flipboard.app.flipview.ViewPage;
import flipboard.gui.FlipDirection;
import flipboard.gui.section.BriefingItems;
import flipboard.gui.section.item.AdItemView;
import flipboard.gui.section.item.VideoAdItemView;
import flipboard.model.FeedItem;
import flipboard.service.AdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemResolver;
import flipboard.service.ServiceConfig;
import flipboard.util.Downloader;
import io.reactivex.observers.TestObserver;
import standin.AdEndpoints;
import standin.ContentServer;

/** A flipmag against the stand-in: its pages flipped, its ads placed, its related items. */
@RunWith(RobolectricTestRunner.class)
public class FlipmagTest {
    /**
     * Fresh for each test: setUp assigns these, and tearDown stops the server.
     */
    private ContentServer server;
    private Activity activity;
    private FeedItem item;
    private FlipmagDetailView flipmag;

    @Before
    public void setUp() throws Exception {
        server = ContentServer.start(0);
        // The content URL must point at the server before the view is built, because the view
        // starts loading as soon as it exists: setUp waits on its page count with nothing else
        // called.
        ServiceConfig.setContentUrl(FlipboardManager.getInstance().getSharedPreferences(), server.url());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        item = flipmagItem("fm1", "roadtrip");
        flipmag = new FlipmagDetailView(activity, item, null);
        await(() -> flipmag.getPageCount() == 6);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static FeedItem flipmagItem(String id, String magazine) {
        // Gson reads leniently, so single-quoted JSON parses. For example, ("fm1", "roadtrip")
        // gives sourceMagazineURL "flipmag/roadtrip", which selects the flipmag the server serves.
        return new Gson().fromJson("{id: '" + id + "', type: 'post', sourceMagazineURL: 'flipmag/" + magazine
                + "', sourceURL: 'https://travel.example.com/" + id + "'}", FeedItem.class);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 polls 25 ms apart, about 5 s, checking before each sleep. The condition is
        // checked once more for the final assertion.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A finger drag up by dy pixels (down for a negative dy). */
    private static void drag(View view, int dy) {
        long t = SystemClock.uptimeMillis();
        // The finger goes down at (100, 400), and all three events share one down time. A dy of
        // 200 ends the drag at y 200, an upward drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 400 - dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 400 - dy, 0));
    }

    @Test
    public void flipsTurnTheFlipmagPagesThenTheNextPage() {
        // Subclassed to use the default cancel distance, to turn off load-more so flipping past
        // the last page asks for nothing, and to request four textures.
        PagedFlipView flipView = new PagedFlipView(activity, FlipDirection.Companion.getDefault()) {
            @Override
            protected int getCancelDistance() {
                return defaultCancelDistance;
            }

            @Override
            protected boolean isLoadMoreEnabled() {
                return false;
            }

            @Override
            protected void onLoadMore() {
            }

            @Override
            protected int getDesiredNumberOfTextures() {
                return 4;
            }
        };
        flipView.setShouldHaveFlipToRefresh(false);
        TextView related = new TextView(activity);
        flipView.addPage(flipmag, null);
        flipView.addPage(new ViewPage(related), null);
        // FlipEvents.events() carries events from every flip view, so they are filtered to this
        // one. test() subscribes here, so only events from this point on are kept.
        TestObserver<FlipEvents.Type> events = FlipEvents.events().filter(e -> e.flipView == flipView).map(e -> e.type).test();

        drag(flipView, 20);   // shorter than the cancel distance: springs back
        drag(flipView, -200); // back from the first page without flip-to-refresh: no flip at all
        // Only the short drag emitted events, started then idle. The backward drag emitted none.
        assertEquals(List.of(FlipEvents.Type.FLIP_STARTED, FlipEvents.Type.FLIPS_IDLE), events.values());
        assertEquals(0, flipmag.getCurrentPage());

        // The first five drags turn the flipmag from page 0 to page 5. The sixth leaves the
        // flipmag for the related page.
        for (int i = 0; i < 6; i++) {
            drag(flipView, 200);
        }
        assertEquals(5, flipmag.getCurrentPage());
        assertSame(related, flipView.getCurrentView().getChild());
        // Entries 2 to 5 are the first full flip: started, will-complete, finished, idle.
        assertEquals(List.of(FlipEvents.Type.FLIP_STARTED, FlipEvents.Type.FLIP_WILL_COMPLETE,
                FlipEvents.Type.FLIP_FINISHED, FlipEvents.Type.FLIPS_IDLE), events.values().subList(2, 6));
        // Flipping back lands on the flipmag, which keeps its last page instead of resetting to 0.
        drag(flipView, -200);
        assertEquals(0, flipView.getCurrentViewIndex());
        assertEquals(5, flipmag.getCurrentPage());
        // Seven completed flips: six forward and one back.
        assertEquals(7, events.values().stream().filter(t -> t == FlipEvents.Type.FLIP_WILL_COMPLETE).count());
        assertEquals(0, flipView.getRunningFlips());
    }

    @Test
    public void adsArriveAndGoAtTheirPages() throws Exception {
        List<AdManager.AdHolder> arrived = new ArrayList<>();
        // Ads report a 480x800 size, and every ad that arrives is collected into the list.
        AdManager ads = AdManager.create("sec1", item, () -> new Point(480, 800), arrived::add);
        String target = ItemResolver.getAdTarget(item);
        ads.start(0, 1, 0, target);
        await(() -> arrived.size() == 4);

        // one page since the last ad and three between ads: the image ad goes on page 2
        AdManager.AdHolder image = ads.getNextAd(0, null, target);
        assertEquals(11, image.ad.ad_id);
        assertEquals(2, image.ad.getPage());
        assertNotNull(Downloader.download(image.image.url).blockingFirst().getValue());
        AdItemView adView = (AdItemView) View.inflate(activity, R.layout.item_ad, null);
        adView.bindAd(null, image);
        adView.setVideoInfo(image.ad);
        adView.bindItem(null, item);
        // Inserting at the ad's own page, index 2, makes seven pages out of six.
        flipmag.insertPage(image.ad.getPage(), adView);
        assertEquals(7, flipmag.getPageCount());
        flipmag.flipWithin(true);
        // After the first flip, page 1 is shown and the count of pages since the last ad grows to
        // 2.
        ads.onPageShown(1, null, 0, target, null);
        assertEquals(2, ads.getPagesSinceLastAd());
        flipmag.flipWithin(true);
        assertEquals(View.VISIBLE, adView.getVisibility());
        // Showing the ad's page resets that count to 0.
        ads.onPageShown(2, image.ad, 0, target, null);
        assertEquals(0, ads.getPagesSinceLastAd());

        // the next ad's image is missing: marked failed, its page goes to the ad after it
        AdManager.AdHolder failing = ads.getNextAd(2, null, target);
        assertEquals(4, failing.ad.getPage());
        assertNull(Downloader.download(failing.image.url).blockingFirst().getValue());
        // The failed ad is reported to the server as ad 12, and page 4 is freed for the next ad.
        ads.markAdFailed(4, true, null);
        AdManager.AdHolder mraid = ads.getNextAd(2, null, target);
        assertEquals(13, mraid.ad.ad_id);
        assertEquals(4, mraid.ad.getPage());
        // The MRAID ad comes with its view already built.
        assertNotNull(mraid.view);

        // Waits for two hits, one impression and one failure. The map is keyed by path, so a
        // repeated path would keep only its last hit.
        await(() -> AdEndpoints.hits(server).size() == 2);
        Map<String, JsonObject> hits = new HashMap<>();
        for (JsonElement hit : AdEndpoints.hits(server)) {
            hits.put(hit.getAsJsonObject().get("path").getAsString(), hit.getAsJsonObject().getAsJsonObject("params"));
        }
        assertEquals("11", hits.get("/ad/impression").get("ad_id").getAsString());
        assertEquals("2", hits.get("/ad/impression").get("page").getAsString());
        assertEquals("12", hits.get("/ad/failed").get("ad_id").getAsString());

        // the intro video ad is kept apart; its page plays it full screen
        assertEquals(10, ads.introAd.ad_id);
        // Inflated with the flipmag as parent only for layout params; it is not attached.
        VideoAdItemView intro = (VideoAdItemView) activity.getLayoutInflater().inflate(R.layout.item_video_ad, flipmag, false);
        intro.bindItem(null, ads.introAd.item);
        intro.findViewById(R.id.video_ad_play).performClick();
        // Clicking play starts VideoActivity, with the ad's video URL as an extra.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://videos.invalid/roadster.mp4", started.getStringExtra("video_url"));
    }

    @Test
    public void relatedItemsComeAfterThePageLoad() throws Exception {
        FeedItem briefing = FlipboardManager.getInstance().getRelatedContentService()
                .fetchRelated(item, flipmag.getPageLoadObservable()).blockingFirst();
        assertEquals("More on travel", briefing.getTitle());
        List<FeedItem> items = briefing.getItems();
        assertEquals(4, items.size());
        // the lead is the first post with an image, within the limit
        assertSame(items.get(0), BriefingItems.pickLeadItem(items, 20));
        // Without the first item, none of the other three qualifies. A limit of 0 admits no item
        // at all.
        assertNull(BriefingItems.pickLeadItem(items.subList(1, 4), 20));
        assertNull(BriefingItems.pickLeadItem(items, 0));

        // The server has no flipmag named "none", so this view never loads a page.
        FlipmagDetailView missing = new FlipmagDetailView(activity, flipmagItem("x", "none"), null);
        TestObserver<FeedItem> none = FlipboardManager.getInstance().getRelatedContentService()
                .fetchRelated(item, missing.getPageLoadObservable()).test();
        // Its page-load observable fails, so fetchRelated ends with exactly one error instead of a
        // value.
        await(() -> none.errorCount() == 1);
        assertEquals(0, missing.getPageCount());
    }
}
