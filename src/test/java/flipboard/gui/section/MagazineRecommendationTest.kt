/*
 * Tests MagazineRecommendationView and the data behind it against a ContentServer. setUp points
 * the content URL at the server, signs in account "1" with a home section, and puts a fresh card
 * in a bare activity. show() sets the home_carousel experiment variant, then binds the second
 * discover entry from the server data to the card as a recommendation, waiting until the card is
 * visible. The tests check the section screen's carousel and card, usage tracking once the card is
 * active, the framing for each variant, following and opening an article, and the fetcher on an
 * empty feed.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.experiments.Experiments
import flipboard.activities.HomeActivity
import flipboard.app.flipview.PagedFlipView
import flipboard.flip.FlipHelper
import flipboard.gui.section.item.AutoScrollViewPager
import flipboard.gui.section.item.MagazineRecommendationView
import flipboard.model.FeedItem
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServiceConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.ContentServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MagazineRecommendationTest {
    private lateinit var server: ContentServer
    private lateinit var activity: Activity
    private lateinit var home: Section
    private lateinit var card: MagazineRecommendationView

    @Before
    fun setUp() {
        server = ContentServer.start(0)
        val manager = FlipboardManager.getInstance()
        ServiceConfig.setContentUrl(manager.sharedPreferences, server.url())
        manager.user = Account("1")
        // The home section is created on the signed-in user, so the card can follow magazines and
        // open items in it.
        home = manager.user.getOrCreateSection("home", null, "Home", "flipboard", null, false)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        card = MagazineRecommendationView(activity)
        // The card is attached to the activity so that it lays out and its RecyclerView creates
        // rows.
        activity.setContentView(card)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun await(done: () -> Boolean) {
        // Each try advances the main looper's virtual clock by 20 ms, checks, then sleeps 30 ms of
        // real time for background work. After 100 tries, about 5 s, it fails.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(30)
        }
        fail("timed out")
    }

    /** The stand-in's recommendation of the hiking magazine, shown in the card as the section screen would. */
    private fun show(variant: Int) {
        // The variant is set before binding, since the card picks its framing when it is shown.
        Experiments.update(mapOf("home_carousel" to variant))
        // Index 1 is the second discover entry, the hiking magazine recommendation.
        val item = ContentServer.GSON.fromJson(discover()[1], FeedItem::class.java)
        card.showRecommendation(home, item)
        await { card.visibility == View.VISIBLE }
    }

    private fun text(id: Int) = card.findViewById<TextView>(id).text.toString()

    /**
     * Reads the server data under its lock. The view is counted as tracked when "rec1" appears
     * anywhere in the usage_events JSON, and a missing array counts as not viewed.
     */
    private fun cardViewed() = synchronized(server.data) { server.data.getAsJsonArray("usage_events")?.toString()?.contains("rec1") == true }

    private fun discover() = server.data.getAsJsonObject("sections").getAsJsonObject("feeds").getAsJsonArray("discover")

    @Test
    fun sectionScreenShowsTheCarouselAndTheRecommendationAndTracksTheShownCard() {
        // A real HomeActivity opened on the "discover" section builds the flip view itself.
        val controller = Robolectric.buildActivity(HomeActivity::class.java, Intent().putExtra("sid", "discover")).setup()
        val flipView = controller.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as PagedFlipView
        // Waits until both pages exist and the card page has turned visible, which it does once
        // its recommendation is bound.
        await { flipView.numberOfPages == 2 && (flipView.getPageView(1) as View).visibility == View.VISIBLE }
        assertEquals(4, (flipView.getPageView(0) as AutoScrollViewPager).adapter!!.count)
        card = flipView.getPageView(1) as MagazineRecommendationView
        assertEquals("HIKING", text(R.id.magazine_tile_title))
        // Shown but not yet active, the card has sent no usage event.
        assertFalse(cardViewed())

        // Moving the active flag from the carousel page to the card is what triggers the view
        // event.
        FlipHelper.setActive(flipView.getPageView(0) as View, false)
        FlipHelper.setActive(card, true)
        await { cardViewed() }
    }

    @Test
    fun cardShowsTheMagazineWithTheFramingOfTheVariant() {
        // Variant 3 uses the default value-prop header and subheader strings.
        show(3)
        assertEquals("HIKING", text(R.id.magazine_tile_title))
        assertEquals("By Ann Lee", text(R.id.magazine_by_line))
        assertEquals("12.4K followers · 3 articles", text(R.id.magazine_attribution))
        assertEquals(activity.getString(R.string.topic_rec_card_value_prop_header), text(R.id.magazine_rec_framing_header))
        assertEquals(activity.getString(R.string.magazine_recommendation_default_framing_subheader), text(R.id.magazine_rec_framing_subheader))

        // Variant 6 builds the header from the magazine's topic and uses the test subheader.
        show(6)
        assertEquals("Because you like #outdoors", text(R.id.magazine_rec_framing_header))
        assertEquals(activity.getString(R.string.magazine_recommendation_test_framing_subheader), text(R.id.magazine_rec_framing_subheader))

        // other variants leave the framing as it was
        show(1)
        assertEquals("Because you like #outdoors", text(R.id.magazine_rec_framing_header))
        // binding the card again keeps one spacing between the articles
        assertEquals(1, card.findViewById<RecyclerView>(R.id.magazine_content_preview_recycler_view).itemDecorationCount)
    }

    @Test
    fun followButtonFollowsTheMagazineAndARowOpensItsArticle() {
        show(0)
        val follow = card.findViewById<TextView>(R.id.follow_magazine_button)
        assertEquals("Follow", follow.text.toString())
        // One click follows "magazine/2/hiking" on the signed-in user and relabels the button.
        follow.performClick()
        assertTrue(FlipboardManager.getInstance().user.findSection("magazine/2/hiking").isFollowed)
        assertEquals("Following", follow.text.toString())

        val rows = card.findViewById<RecyclerView>(R.id.magazine_content_preview_recycler_view)
        assertEquals(3, rows.adapter!!.itemCount)
        // The RecyclerView lays out its rows only after the looper runs, so the test waits for row
        // 1 to exist.
        await { rows.childCount > 1 }
        assertEquals("Packing light for three days", (rows.getChildAt(1).findViewById<TextView>(R.id.article_preview_title)).text.toString())
        rows.getChildAt(1).performClick()
        val started = shadowOf(activity).nextStartedActivity
        // Opening a row starts DetailActivity on the home section, the one the card was shown for,
        // with the article id as the current item.
        assertEquals("flipboard.activities.DetailActivity", started.component!!.className)
        assertEquals("home", started.getStringExtra("sid"))
        assertEquals("magazine/2/hiking/2", started.getStringExtra("extra_current_item"))
        // the detail screen finds the article in the section it is opened in
        assertEquals("magazine/2/hiking/2", home.findItemById("magazine/2/hiking/2").id)
    }

    @Test
    fun fetcherDropsAnEmptyFeed() {
        // The fetcher is called through invoke. For a magazine with no items it completes without
        // emitting a value.
        val feed = MagazineFeedFetcher("magazine/1/food")().test()
        await { feed.isTerminated }
        feed.assertNoValues().assertComplete()
    }
}
