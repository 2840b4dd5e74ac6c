/*
 * Tests Paginator, which turns a Section's items into pages and places ads among them. The
 * section, the activity and the Paginator with a do-nothing listener are built as fields of each
 * test instance; setUp only starts the server and points the content URL at it. start() writes the
 * ads array into the server's home data before starting the paginator. load() adds a page of items
 * to the section and idles so the paginator can process it. ids() lists the pages, each item by
 * its id and each ad as "ad" plus its ad_id. place() builds an ad from JSON and runs
 * AdPlacementAction on it directly.
 */
package flipboard.gui.section

import android.os.Looper
import android.view.View
import android.webkit.WebView
import app.json.JsonSerializer
import com.google.gson.JsonArray
import flipboard.activities.BaseActivity
import flipboard.gui.section.item.MraidItemView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager.AdHolder
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServiceConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AdEndpoints
import standin.ContentServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PaginatorTest {
    private lateinit var server: ContentServer
    private val section = Section("home", null, null, null, null, false)
    private val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
    private val paginator = Paginator(section, { activity }, object : Paginator.Listener {
        override fun pageAdded(index: Int, page: SectionPage) = Unit
        override fun pageRemoved(index: Int) = Unit
    })

    @Before
    fun setUp() {
        server = ContentServer.start(0)
        ServiceConfig.setContentUrl(FlipboardManager.getInstance().sharedPreferences, server.url())
    }

    @After
    fun tearDown() {
        // The paginator is stopped before the server, so it makes no requests to a stopped server.
        paginator.stop()
        server.stop()
    }

    /**
     * With the default condition it returns after one 20 ms round. With a condition it gives up
     * silently after 100 rounds, and the assertion that follows fails instead.
     */
    private fun idle(done: () -> Boolean = { true }) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(30)
        }
    }

    private fun start(ads: String = "[]") {
        // The ads must be in the server data before paginator.start, which is when the paginator
        // begins loading.
        server.data.getAsJsonObject("home").add("ads", JsonSerializer.fromJson(ads, JsonArray::class.java))
        paginator.start(View(activity))
    }

    private fun load(items: String) {
        section.addPage(JsonSerializer.fromJson(items, Array<FeedItem>::class.java).toList(), "more", null)
        idle()
    }

    /**
     * For example, 3 gives [{"id": "i0"},{"id": "i1"},{"id": "i2"}].
     */
    private fun items(count: Int) = (0 until count).joinToString(",", "[", "]") { """{"id": "i$it"}""" }

    /**
     * Every page is assumed to hold either an item or an ad; a page with neither throws on the !!.
     */
    private fun ids() = paginator.pages.map { it.item?.id ?: "ad" + it.ad!!.ad.ad_id }

    /**
     * Each ad carries an ad_unsafe_position metric, which is the path the unsafe-position report
     * hits on the server.
     */
    private fun place(id: Int, page: Int, type: String = "native") = AdHolder(JsonSerializer.fromJson("""{"ad_id": $id, "ad_type": "$type", "page": $page,
        "item": {"id": "n$id", "type": "$type", "sourceURL": "ads/creative/game.html"}, "metric_values": {"ad_unsafe_position": ["ad/unsafe"]}}""", Ad::class.java))
            .also { AdPlacementAction(paginator, it).invoke() }

    @Test
    fun expandsGroupsAndRemovesTheCachePlaceholderOnce() {
        start()
        // Before any items arrive, the only page is the "cache" placeholder.
        assertEquals(listOf("cache"), ids())
        load("""[{"id": "a"}, {"id": "g", "type": "group", "items": [{"id": "b"}, {"id": "c"}]}]""")
        // The group g becomes its children b and c, which keep g as their parent group, and the
        // placeholder is gone.
        assertEquals(listOf("a", "b", "c"), ids())
        assertEquals("g", paginator.pages[1].item!!.parentGroup.id)
        load("""[{"id": "cache"}]""")
        // A later real item with id "cache" stays, so the placeholder is removed only once.
        assertEquals(listOf("a", "b", "c", "cache"), ids())
    }

    @Test
    fun placesFullPageAdsAtOnceAndNativeAdsWhenPendingReplacingAPendingOneWithAReport() {
        start("""[{"ad_id": 1, "ad_type": "native", "min_pages_before_shown": 1, "item": {"id": "n1"}},
            {"ad_id": 2, "ad_type": "image", "min_pages_before_shown": 2, "image": {"url": "images/a.png"}},
            {"ad_id": 3, "ad_type": "native", "min_pages_before_shown": 20, "item": {"id": "n3"}}]""")
        load(items(4))
        idle { paginator.getPendingAd() != null }
        assertEquals(listOf("i0", "i1", "n1", "i2", "ad2", "i3"), ids())
        // Ad 3 needs 20 pages before it is shown, more than the four loaded, so it waits as the
        // pending ad.
        assertEquals(3, paginator.getPendingAd()!!.ad.ad_id)

        place(4, 50)
        // Placing ad 4 replaces pending ad 3 and sends the log line checked below.
        assertEquals(4, paginator.getPendingAd()!!.ad.ad_id)
        idle { server.data.has("log") }
        assertTrue(server.data.getAsJsonArray("log").toString().contains("Trying to place a new ad"))
    }

    @Test
    fun mraidAdBecomesPendingOnlyOnceLoaded() {
        start()
        load(items(2))
        val holder = place(5, 9, "mraid")
        // The MRAID ad is not pending while its WebView is still loading.
        assertNull(paginator.getPendingAd())
        val webView = (holder.view as MraidItemView).getChildAt(0) as WebView
        // The WebView is the MraidItemView's first child. Finishing its page load is what makes
        // the holder pending.
        shadowOf(webView).webViewClient.onPageFinished(webView, "ads/creative/game.html")
        assertSame(holder, paginator.getPendingAd())
    }

    @Test
    fun unsafeAdPagesAdvanceByOneThenTwoThenAreReported() {
        start()
        load(items(8))
        place(1, 2)
        place(2, 4)
        val ad = place(3, 3)
        // Ads 1 and 2 land on pages 2 and 4 as asked. Ad 3 asked for page 3, between them, and was
        // moved.
        assertEquals(listOf("i0", "i1", "n1", "i2", "n2", "i3", "n3", "i4", "i5", "i6", "i7"), ids())
        // Ad 3 ends on page 6, as the list shows.
        assertEquals(6, ad.ad.page)

        assertEquals(4, place(4, 1).ad.page)
        // Ad 4 asked for page 1 and ends with page 4, but no page is added. Its unsafe-position
        // report is the first server hit.
        assertEquals(11, ids().size)
        idle { AdEndpoints.hits(server).size() > 0 }
        assertEquals("/ad/unsafe", AdEndpoints.hits(server)[0].asJsonObject["path"].asString)
    }
}
