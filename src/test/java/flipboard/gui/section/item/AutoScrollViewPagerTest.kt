/*
 * Tests AutoScrollViewPager, a looping carousel. Three sections become five pages, C A B C A, and
 * a pager that settles on the end copy at either side jumps to the matching real page. The pager
 * advances by itself on a timer: touching stops it, and lifting, cancelling or a temporary detach
 * starts it again. The main looper's virtual clock drives both the timer and the scroll animation,
 * and settle() runs an animation to its end.
 */
package flipboard.gui.section.item

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import flipboard.model.ConfigSection
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.ContentServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AutoScrollViewPagerTest {
    /**
     * A getter, so each use reads the main looper's shadow afresh.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** A pager over sections A, B, C (pages C A B C A), attached to a screen. */
    private fun pager(): AutoScrollViewPager {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val sections = ContentServer.GSON.fromJson(
            """[{"remoteid": "a", "title": "A"}, {"remoteid": "b", "title": "B"}, {"remoteid": "c", "title": "C"}]""",
            Array<ConfigSection>::class.java
        )
        return AutoScrollViewPager(activity).also {
            it.setCardSections(sections.toList())
            activity.setContentView(it)
            // Idling after attach lets the pager lay out and move to its first real page.
            looper.idle()
        }
    }

    /** Lets a page change animate to its end. */
    private fun settle(pager: AutoScrollViewPager) {
        looper.idleFor(Duration.ofSeconds(2))
        // the scroller ends on one frame, the pager's scroll on the next
        pager.computeScroll()
        pager.computeScroll()
        looper.idle()
    }

    private fun touch(pager: AutoScrollViewPager, action: Int) {
        // Calls onTouchEvent directly, without the view's touch dispatch.
        pager.onTouchEvent(MotionEvent.obtain(0, 0, action, 10f, 10f, 0))
    }

    @Test
    fun settlingOnACopyAtEitherEndJumpsToTheRealPage() {
        val pager = pager()
        pager.stopAutoScroll()
        // Index 1 is the real A, after the leading copy of C.
        assertEquals(1, pager.currentItem)
        pager.setCurrentItem(0, true)
        settle(pager)
        // Index 0 is the copy of C, so the pager jumps to the real C at 3.
        assertEquals(3, pager.currentItem)
        pager.setCurrentItem(4, true)
        settle(pager)
        // Index 4 is the copy of A, so it jumps back to 1.
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun advancesByItselfUntilTouchedAndAgainFiveSecondsAfterTheTouch() {
        val pager = pager()
        looper.idleFor(Duration.ofMillis(1900))
        // 1.9 s after the start, the pager has not advanced.
        assertEquals(1, pager.currentItem)
        settle(pager)
        // settle's further 2 s brings the first timed advance, to B.
        assertEquals(2, pager.currentItem)

        touch(pager, MotionEvent.ACTION_DOWN)
        looper.idleFor(Duration.ofSeconds(10))
        // While a finger is down, the pager stays put even over 10 s.
        assertEquals(2, pager.currentItem)
        touch(pager, MotionEvent.ACTION_UP)
        looper.idleFor(Duration.ofMillis(4900))
        assertEquals(2, pager.currentItem)
        looper.idleFor(Duration.ofMillis(200))
        // It advances between 4.9 s and 5.1 s after the lift.
        assertEquals(3, pager.currentItem)

        // a cancelled touch and a temporary detach also start it again
        touch(pager, MotionEvent.ACTION_DOWN)
        touch(pager, MotionEvent.ACTION_CANCEL)
        looper.idleFor(Duration.ofMillis(5100))
        // A cancel restarts the timer just as a lift does.
        assertEquals(4, pager.currentItem)
        // Settling on 4, the copy of A, moves the pager to 1.
        settle(pager)
        pager.onStartTemporaryDetach()
        pager.onFinishTemporaryDetach()
        looper.idleFor(Duration.ofMillis(2100))
        // After the detach and reattach, the timer runs again and moves 1 to 2 within 2.1 s.
        assertEquals(2, pager.currentItem)
    }
}
