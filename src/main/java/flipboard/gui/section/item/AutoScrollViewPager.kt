/*
 * Horizontal pager that loops through card sections and advances one page on its own every 5 s.
 * setCardSections wraps the list with a copy of the last section in front and a copy of the first
 * at the end; when a scroll settles on one of these copies, the page-change listener jumps without
 * animation to the matching real page and records it in currentPage, which the timer task
 * increments. Attaching, the end of a temporary detach and the end of a touch restart the timer,
 * while detaching, temporary detach and touch-down or move stop it. A scroller swapped in by
 * reflection stretches each page animation to three times its normal length.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import flipboard.gui.CarouselAdapter
import flipboard.model.ConfigSection

class AutoScrollViewPager(context: Context) : ViewPager(context) {
    private var itemCount = 0
    /**
     * Starts at 1, the first real section, because index 0 holds the copy of the last section.
     */
    private var currentPage = 1

    private var autoScrollTask: Runnable = AutoScrollRunnable(this)

    init {
        addOnPageChangeListener(LoopPageChangeListener(this))
        // Stretch page transitions by swapping in a scroller with a longer duration.
        try {
            val mScroller = ViewPager::class.java.getDeclaredField("mScroller")
            mScroller.isAccessible = true
            val sInterpolator = ViewPager::class.java.getDeclaredField("sInterpolator")
            sInterpolator.isAccessible = true
            val interpolator = sInterpolator.get(null) as Interpolator
            val scroller = FixedSpeedScroller(context, interpolator)
            // With factor 3.0, a page scroll given 200 ms by the pager runs for 600 ms.
            scroller.setSpeedFactor(3.0)
            mScroller.set(this, scroller)
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The first automatic advance comes 2 s after attaching, or after a temporary detach ends.
        // After a touch, it comes 5 s after the finger lifts or the gesture is cancelled.
        startAutoScroll(2000)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAutoScroll()
    }

    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        stopAutoScroll()
    }

    override fun onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach()
        startAutoScroll(2000)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE ->
                stopAutoScroll()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                startAutoScroll(5000L)
        }
        return super.onTouchEvent(ev)
    }

    fun setCardSections(cardSections: List<ConfigSection>) {
        val mutableSections = mutableListOf<ConfigSection>().also {
            // For sections [A, B, C] the adapter gets [C, A, B, C, A], so itemCount is 5; the list
            // must not be empty, since its first and last entries are read.
            it.add(cardSections[cardSections.size - 1])
            it.addAll(cardSections)
            it.add(cardSections[0])
        }

        val adapter = CarouselAdapter(context, mutableSections)
        setAdapter(adapter)
        itemCount = adapter.count
    }

    fun startAutoScroll(delay: Long) {
        // Removing the pending task first keeps at most one timer queued; with no sections set,
        // nothing is scheduled.
        stopAutoScroll()
        if (itemCount > 0) {
            // Snaps back to the last settled page before the timer is queued.
            setCurrentItem(currentPage)
            postDelayed(autoScrollTask, delay)
        }
    }

    fun stopAutoScroll() {
        removeCallbacks(autoScrollTask)
    }

    /** Jumps from the duplicated edge pages back to the real ones so the pager loops. */
    private class LoopPageChangeListener(private val viewPager: AutoScrollViewPager) : ViewPager.OnPageChangeListener {

        override fun onPageSelected(position: Int) {

        }

        override fun onPageScrollStateChanged(state: Int) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // last is the index of the last real section: with 5 pages it is 3, so landing on
                // 0 jumps to 3 and landing on 4 jumps to 1.
                val last = viewPager.itemCount - 2
                val nowPosition: Int
                if (viewPager.currentItem == 0) {
                    nowPosition = last
                    viewPager.setCurrentItem(nowPosition, false)
                } else if (viewPager.currentItem > last) {
                    nowPosition = 1
                    viewPager.setCurrentItem(nowPosition, false)
                } else {
                    nowPosition = viewPager.currentItem
                }
                // Every idle state updates currentPage, so the timer continues from where a swipe
                // left off.
                viewPager.currentPage = nowPosition
            }
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    }

    /** Moves on one page and comes back for the next one 5 s later. */
    private class AutoScrollRunnable(private val viewPager: AutoScrollViewPager) : Runnable {
        override fun run() {
            // Incrementing may land on the trailing copy; the listener corrects that once the
            // scroll goes idle.
            viewPager.currentPage++
            viewPager.setCurrentItem(viewPager.currentPage, true)
            // Reposts itself, so it runs every 5 s until stopAutoScroll removes it.
            viewPager.postDelayed(this, 5000L)
        }
    }

    private class FixedSpeedScroller internal constructor(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {

        private var speedFactor = 1.0

        fun setSpeedFactor(speedFactor: Double) {
            this.speedFactor = speedFactor
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // Only the duration is scaled; start position and distance are passed through
            // unchanged.
            super.startScroll(startX, startY, dx, dy, (duration * speedFactor).toInt())
        }
    }

    companion object
}
