package flipboard.gui.section.item

import android.app.Activity
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import app.R
import flipboard.gui.FLFlippableVideoView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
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
import org.robolectric.Shadows.shadowOf
import standin.AdEndpoints
import standin.ContentServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoItemViewsTest {
    private lateinit var server: ContentServer
    private lateinit var activity: Activity
    private val section = Section("home", null, "Home", "flipboard", null, false)

    @Before
    fun setUp() {
        server = ContentServer.start(0)
        ServiceConfig.setContentUrl(FlipboardManager.getInstance().sharedPreferences, server.url())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.stop()

    private fun item(id: String): FeedItem = server.data.getAsJsonArray("videos")
        .map { ContentServer.GSON.fromJson(it, FeedItem::class.java) }.first { it.id == id }

    private fun setAutoPlay(on: Boolean) =
        FlipboardManager.getInstance().sharedPreferences.edit().putBoolean("autoplay_videos", on).commit()

    private fun autoPlayView(): AutoPlayVideoView =
        AutoPlayVideoView(activity).apply { bind(section, item("av1")); activity.setContentView(this) }

    private fun prepare(video: FLFlippableVideoView) {
        shadowOf(video).onPreparedListener.onPrepared(MediaPlayer())
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun autoPlayPlaysTheClipWhileItsPageIsActive() {
        setAutoPlay(true)
        val view = autoPlayView()
        val video = view.findViewById<FLFlippableVideoView>(R.id.autoplay_video_view)
        val spinner = view.findViewById<View>(R.id.autoplay_progress_bar)
        assertEquals(View.GONE, view.findViewById<View>(R.id.autoplay_play_button).visibility)
        assertEquals("videos/harbour-clip.mp4", shadowOf(video).videoURIString)
        assertEquals(View.VISIBLE, spinner.visibility)

        view.setCarouselPageActive(true)
        prepare(video)
        assertTrue(video.isPlaying)
        assertEquals(View.GONE, spinner.visibility)

        view.setCarouselPageActive(false)
        assertFalse(video.isPlaying)
    }

    @Test
    fun withoutAutoPlayTheImageAndPlayButtonShowAndTheButtonClicksTheView() {
        setAutoPlay(false)
        val view = autoPlayView()
        val video = view.findViewById<FLFlippableVideoView>(R.id.autoplay_video_view)
        assertEquals(View.GONE, video.visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.autoplay_video_image).visibility)
        var clicks = 0
        view.setOnClickListener { clicks++ }
        view.findViewById<View>(R.id.autoplay_play_button).performClick()
        assertEquals(1, clicks)

        view.setCarouselPageActive(true)
        prepare(video)
        assertFalse(video.isPlaying)
    }

    @Test
    fun itemsOfAStoryboardGroupDoNotAutoPlay() {
        setAutoPlay(true)
        for (grouped in listOf(false, true)) {
            val view = AutoPlayVideoView(activity)
            val item = item("av1")
            if (grouped) item.parentGroup = ContentServer.GSON.fromJson("{\"type\": \"storyboard\"}", FeedItem::class.java)
            view.bind(section, item)
            val video = view.findViewById<FLFlippableVideoView>(R.id.autoplay_video_view)
            prepare(video)
            video.setPageActive(true)
            view.startAutoPlay(false)
            assertEquals(!grouped, video.isPlaying)
        }
    }

    @Test
    fun titleAndAttributionHideWhenTheyDoNotFitBelowTheMedia() {
        val view = autoPlayView()
        val title = view.findViewById<View>(R.id.autoplay_video_title)
        val attribution = view.findViewById<View>(R.id.autoplay_video_publisher)
        fun measure(height: Int) = view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        measure(2000)
        // a 1280x720 video 400 wide is 225 high, under the action bar
        val media = 225 + view.findViewById<View>(R.id.autoplay_video_action_bar).measuredHeight
        val titleHeight = title.measuredHeight
        val fits = media + titleHeight + attribution.measuredHeight
        assertEquals(225, view.findViewById<View>(R.id.autoplay_video_view).measuredHeight)

        measure(fits)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(title.visibility, attribution.visibility))
        measure(fits - 1)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(title.visibility, attribution.visibility))
        measure(media + titleHeight - 1)
        assertEquals(listOf(View.GONE, View.GONE), listOf(title.visibility, attribution.visibility))
    }

    private fun awaitHits(count: Int): List<String> {
        repeat(100) {
            idle(20)
            val hits = AdEndpoints.hits(server).map {
                val o = it.asJsonObject
                o["path"].asString + "=" + (o["params"].asJsonObject["value"]?.asString ?: "")
            }
            if (hits.size >= count) return hits
            Thread.sleep(30)
        }
        throw AssertionError("no metric hits")
    }

    @Test
    fun storyboardVideoSendsItsLoopsAndWatchedTimeOnLeavingItsPage() {
        setAutoPlay(true)
        val view = StoryboardVideoItemView(activity).apply { bind(section, item("sb1")); activity.setContentView(this) }
        val video = view.findViewById<FLFlippableVideoView>(R.id.storyboard_video_view)
        assertEquals("videos/loop.mp4", shadowOf(video).videoURIString)
        shadowOf(video).setDuration(8000)

        view.setCarouselPageActive(true)
        prepare(video)
        assertTrue(video.isPlaying)
        idle(3000)
        repeat(2) { shadowOf(video).onCompletionListener.onCompletion(null) }
        view.setCarouselPageActive(false)
        view.findViewById<View>(R.id.storyboard_video_frame).performClick()
        val hits = awaitHits(5)
        assertTrue(hits.toString(), hits.containsAll(listOf("/ad/impression=8000", "/ad/loops=3", "/ad/click=", "/ad/click_tracker=")))
        val watched = hits.first { it.startsWith("/ad/playback_duration=") }.substringAfter('=').toLong()
        assertTrue(watched >= 3000)

        // a video not watched sends its one pass, and no watched time
        val unwatched = StoryboardVideoItemView(activity).apply { bind(section, item("sb1")) }
        unwatched.setCarouselPageActive(false)
        assertEquals(listOf("/ad/loops=1"), awaitHits(6).drop(5))
        idle(500)
        assertEquals(6, AdEndpoints.hits(server).size())
    }
}
