/*
 * Drives the home screen under Robolectric against a local content server. setUp points the
 * content URL at the server, installs an account, builds the activity and waits for its flip view
 * to hold six pages. One test reads each page's kind and taps the first title; the other checks
 * that carousel pages switch on and off with visibility and the lifecycle.
 */
package flipboard.activities

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.R
import flipboard.app.flipview.PagedFlipView
import flipboard.gui.CurationEduPageView
import flipboard.gui.section.CarouselPage
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.ArticleItemView
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.ServiceConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.ContentServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private lateinit var server: ContentServer
    private lateinit var controller: ActivityController<HomeActivity>
    private lateinit var flipView: PagedFlipView

    @Before
    fun setUp() {
        // Started before the content URL is set, so every request the activity makes reaches this
        // server; tearDown stops it after each test.
        server = ContentServer.start(0)
        ServiceConfig.setContentUrl(FlipboardManager.getInstance().sharedPreferences, server.url())
        FlipboardManager.getInstance().user = Account("1")
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // The flip view must be the first child of the content frame; any other layout fails here
        // with a cast error.
        flipView = controller.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as PagedFlipView
        // Alternates running due main-looper work with real sleeps, so replies from outside the
        // looper can land. It stops at six pages, or after 100 rounds (three seconds of sleep)
        // goes on anyway and leaves the page check to fail.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (flipView.numberOfPages == 6) return
            Thread.sleep(30)
        }
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun showsTheHomeSectionsPagesAndOpensATappedItem() {
        // The else branch puts an unexpected view's class name into the list, so a failure shows
        // what appeared.
        val pages = (0 until flipView.numberOfPages).map {
            when (val page = flipView.getPageView(it)) {
                is ArticleItemView -> page.item.id
                is CurationEduPageView -> "edu: " + page.headerTextView.text
                is AdItemView -> "ad"
                else -> page.javaClass.simpleName
            }
        }
        // the group expanded, the edu page after the next page, the native ad's item, the full-page ad
        assertEquals(listOf("h1", "g1a", "edu: Make it yours", "n21", "g1b", "ad"), pages)

        flipView.getPageView(0).findViewById<View>(R.id.article_title).performClick()
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, intent.component!!.className)
        assertEquals("home", intent.getStringExtra("sid"))
        assertEquals("h1", intent.getStringExtra("extra_current_item"))
        // Building the detail screen from the captured intent checks that these extras let it stay
        // open.
        assertFalse(Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get().isFinishing)
    }

    /**
     * Records the last value passed; null means it was never told.
     */
    private class Spy : View(RuntimeEnvironment.getApplication()), CarouselPage {
        var active: Boolean? = null

        override fun setCarouselPageActive(active: Boolean) {
            this.active = active
        }
    }

    @Test
    fun pageFragmentPausesAndResumesItsPages() {
        val shown = Spy()
        val next = Spy()
        (flipView.getPageView(0) as ViewGroup).addView(shown)
        (flipView.getPageView(1) as ViewGroup).addView(next)
        val fragment: Fragment = controller.get().supportFragmentManager.fragments[0]

        // Hiding first gives the shown spy a definite false, so the following true proves a
        // change; the next page's spy must read false, not true.
        fragment.userVisibleHint = false
        assertEquals(false, shown.active)
        fragment.userVisibleHint = true
        assertEquals(true, shown.active)
        assertEquals(false, next.active)
        controller.pause()
        assertEquals(false, shown.active)
        controller.resume()
        assertEquals(true, shown.active)
    }
}
