/*
 * Drives HomeActivity on the "videos" section under Robolectric against a local content server,
 * and checks how its video pages play, lay out and report metrics. setUp points the app's content
 * URL at a fresh server and sets a signed-in account. Each test then calls launch, which stores
 * the autoplay preference, starts the activity and waits for two pages. Helpers do what the
 * emulated framework will not do alone: prepare fires a video's prepared listener, flip sends a
 * swipe, idle advances the main looper and hits reads back the metric requests the server
 * recorded.
 */
package flipboard.gui.section.item

import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import app.R
import flipboard.activities.HomeActivity
import flipboard.activities.VideoActivity
import flipboard.app.flipview.PagedFlipView
import flipboard.gui.FLFlippableVideoView
import flipboard.model.FeedItem
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.ServiceConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.AdEndpoints
import standin.ContentServer
import java.time.Duration

/** The section "videos" of the stand-in: an autoplay video item, then a storyboard video item. */
@RunWith(RobolectricTestRunner::class)
class VideoItemViewsTest {
    private lateinit var server: ContentServer
    private lateinit var controller: ActivityController<HomeActivity>
    private lateinit var flipView: PagedFlipView

    @Before
    fun setUp() {
        server = ContentServer.start(0)
        // The URL must be set before launch builds the activity; the clip URLs asserted below
        // start with server.url().
        ServiceConfig.setContentUrl(FlipboardManager.getInstance().sharedPreferences, server.url())
        FlipboardManager.getInstance().user = Account("1")
    }

    @After
    fun tearDown() = server.stop()

    /**
     * commit() writes synchronously, so the preference is stored before the activity exists;
     * setup() takes the activity through create, start and resume, and two pages are awaited
     * because the getters below cast page 0 and page 1.
     */
    private fun launch(autoPlay: Boolean) {
        FlipboardManager.getInstance().sharedPreferences.edit().putBoolean("autoplay_videos", autoPlay).commit()
        val intent = Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java).putExtra("sid", "videos")
        controller = Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
        flipView = controller.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as PagedFlipView
        await { flipView.numberOfPages >= 2 }
    }

    /**
     * Runs up to 100 rounds: advance the paused looper 20 ms, test done, then sleep 30 ms of real
     * time so work off the main thread can finish; a miss costs 2 s of looper time and at least 3
     * s of wall time before it throws.
     */
    private fun await(done: () -> Boolean) {
        repeat(100) {
            idle(20)
            if (done()) return
            Thread.sleep(30)
        }
        throw AssertionError("timed out")
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs every task due by then, so
     * posted delays fire only through calls like this.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private val autoPlay get() = flipView.getPageView(0) as AutoPlayVideoView
    private val storyboard get() = flipView.getPageView(1) as StoryboardVideoItemView

    private fun video(page: View, id: Int) = page.findViewById<FLFlippableVideoView>(id)

    /**
     * Robolectric's video view never prepares itself, so this calls the listener the app
     * registered with a bare MediaPlayer; with no listener set the call throws a
     * NullPointerException.
     */
    private fun prepare(video: FLFlippableVideoView) = shadowOf(video).onPreparedListener.onPrepared(MediaPlayer())

    private fun flip(forward: Boolean) {
        // Forward is an upward swipe from y=600 to y=100 and back is the reverse, at x=100; down,
        // move and up all carry time 0.
        val (from, to) = if (forward) 600f to 100f else 100f to 600f
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
            flipView.onTouchEvent(MotionEvent.obtain(0, 0, action, 100f, y, 0))
        }
    }

    /** The stand-in's metric hits of the video items, as path=value. */
    private fun hits() = AdEndpoints.hits(server).map { it.asJsonObject }.filter { it["path"].asString.startsWith("/ad/video/") }
        .map { it["path"].asString.removePrefix("/ad/video/") + "=" + (it["params"].asJsonObject["value"]?.asString ?: "") }

    /**
     * With autoplay on, the spinner shows until prepare; a flip away stops the clip, and a paused
     * activity keeps it stopped even as its page returns, until resume.
     */
    @Test
    fun autoPlayVideoPlaysItsClipWhileItsPageIsActive() {
        launch(autoPlay = true)
        val video = video(autoPlay, R.id.autoplay_video_view)
        val spinner = autoPlay.findViewById<View>(R.id.autoplay_progress_bar)
        assertEquals(View.GONE, autoPlay.findViewById<View>(R.id.autoplay_play_button).visibility)
        assertEquals(server.url() + "videos/harbour-clip.mp4", shadowOf(video).videoURIString)
        assertEquals(View.VISIBLE, spinner.visibility)

        prepare(video)
        assertTrue(video.isPlaying)
        assertEquals(View.GONE, spinner.visibility)

        flip(forward = true)
        assertFalse(video.isPlaying)
        controller.pause()
        flip(forward = false)
        assertFalse(video.isPlaying)
        controller.resume()
        assertTrue(video.isPlaying)
    }

    @Test
    fun withoutAutoPlayTheImageAndPlayButtonShowAndTheButtonOpensTheVideo() {
        launch(autoPlay = false)
        val video = video(autoPlay, R.id.autoplay_video_view)
        assertEquals(View.GONE, video.visibility)
        assertEquals(View.VISIBLE, autoPlay.findViewById<View>(R.id.autoplay_video_image).visibility)
        prepare(video)
        assertFalse(video.isPlaying)

        autoPlay.findViewById<View>(R.id.autoplay_play_button).performClick()
        val started = shadowOf(controller.get()).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, started.component!!.className)
    }

    /**
     * A new view is bound to page 0's item twice, first without and then with a storyboard parent
     * group; with the video prepared and its page active, only the ungrouped pass may play.
     */
    @Test
    fun itemsOfAStoryboardGroupDoNotAutoPlay() {
        launch(autoPlay = true)
        for (grouped in listOf(false, true)) {
            val view = AutoPlayVideoView(controller.get())
            val item = autoPlay.item
            item.parentGroup = if (grouped) FeedItem("storyboard") else null
            view.bind(controller.get().section!!, item)
            val video = video(view, R.id.autoplay_video_view)
            prepare(video)
            video.setPageActive(true)
            view.startAutoPlay(false)
            assertEquals(!grouped, video.isPlaying)
        }
    }

    @Test
    fun titleAndAttributionHideWhenTheyDoNotFitBelowTheMedia() {
        launch(autoPlay = true)
        val view = autoPlay
        val title = view.findViewById<View>(R.id.autoplay_video_title)
        val attribution = view.findViewById<View>(R.id.autoplay_video_publisher)
        // Measures the page 400 px wide and exactly height tall; a tall first pass gives the full
        // child heights read below.
        fun measure(height: Int) = view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        measure(2000)
        // the 1280x720 video 400 wide is 225 high, under the action bar
        assertEquals(225, video(view, R.id.autoplay_video_view).measuredHeight)
        val media = 225 + view.findViewById<View>(R.id.autoplay_video_action_bar).measuredHeight
        val titleHeight = title.measuredHeight
        val fits = media + titleHeight + attribution.measuredHeight

        // Worked with, say, a 48 px action bar, 40 px title and 30 px attribution: media is 273
        // and fits 343; 343 shows both, 342 hides the attribution and 312 hides the title too.
        measure(fits)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(title.visibility, attribution.visibility))
        measure(fits - 1)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(title.visibility, attribution.visibility))
        measure(media + titleHeight - 1)
        assertEquals(listOf(View.GONE, View.GONE), listOf(title.visibility, attribution.visibility))
    }

    /**
     * Before any play the view is expected to report one loop and no watched time; after playing
     * on its own page, the flip away must send the duration, the loop count, both click metrics
     * and the watched time.
     */
    @Test
    fun storyboardVideoSendsItsLoopsAndWatchedTimeOnLeavingItsPage() {
        launch(autoPlay = true)
        val video = video(storyboard, R.id.storyboard_video_view)
        assertEquals(server.url() + "videos/loop.mp4", shadowOf(video).videoURIString)
        // left unplayed: its one pass, and no watched time
        await { "loops=1" in hits() }
        idle(500)
        assertFalse(hits().any { it.startsWith("playback_duration") })

        flip(forward = true)
        shadowOf(video).setDuration(8000)
        prepare(video)
        assertTrue(video.isPlaying)
        idle(3000)
        // Completions are fired by hand with a null player; with the earlier single pass the test
        // expects loops=3.
        repeat(2) { shadowOf(video).onCompletionListener.onCompletion(null) }
        storyboard.findViewById<View>(R.id.storyboard_video_frame).performClick()
        flip(forward = false)
        assertFalse(video.isPlaying)
        await { hits().containsAll(listOf("impression=8000", "loops=3", "click=", "click_tracker=")) }
        await { hits().any { it.startsWith("playback_duration") } }
        // The first watched-time value must parse as at least the 3000 ms idled; an empty value
        // makes toLong throw.
        assertTrue(hits().first { it.startsWith("playback_duration") }.substringAfter('=').toLong() >= 3000)

        // bound again, the view reports the duration of its item again
        storyboard.bind(controller.get().section!!, storyboard.item)
        prepare(video)
        await { hits().count { it == "impression=8000" } == 2 }
    }
}
