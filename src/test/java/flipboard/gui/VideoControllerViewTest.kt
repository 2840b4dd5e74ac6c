/*
 * Tests VideoControllerView against a fake player, which returns fixed duration and buffer values
 * and records seeks and backward scrubs. controller() builds the view over that player, binds its
 * listeners and fades it in. The tests cover the time labels, the mapping between the seek bar and
 * the player position in thousandths, and the progress updates. The fake is the only source of
 * position and duration, so a test sets position directly to simulate playback.
 */
package flipboard.gui

import android.os.Looper
import android.widget.SeekBar
import android.widget.TextView
import app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoControllerViewTest {
    /**
     * seekTo both records the target and moves position, so the view's later reads of
     * getCurrentPosition see where the seek landed.
     */
    private class Player(val length: Int, var position: Int) : VideoControllerView.VideoPlayerControl {
        val seeks = mutableListOf<Int>()
        var scrubbedBack = 0
        override fun start() {}
        override fun pause() {}
        override fun getDuration() = length
        override fun getCurrentPosition() = position
        override fun seekTo(pos: Int) { seeks += pos; position = pos }
        override fun isPlaying() = true
        override fun getBufferPercentage() = 100
        override fun isFullscreen() = false
        override fun enterFullscreen() {}
        override fun exitFullscreen() {}
        override fun onScrubBackward() { scrubbedBack++ }
    }

    private fun controller(player: Player) =
        VideoControllerView(RuntimeEnvironment.getApplication(), player).apply { bindListeners(); fadeIn() }

    @Test
    fun formatsTimesWithHoursOnlyWhenThereAreAny() {
        // 3,725,000 ms is 1 h 2 min 5 s, which shows as "1:02:05".
        val view = controller(Player(3_725_000, 65_000))
        assertEquals("1:02:05", view.findViewById<TextView>(R.id.media_controller_duration).text)
        // 59,999 ms truncates to 59 s, and with no hours the label has only two fields.
        assertEquals("00:59", controller(Player(59_999, 0)).findViewById<TextView>(R.id.media_controller_duration).text)
    }

    @Test
    fun mapsTheSeekBarToPositionsBothWays() {
        val player = Player(3_725_000, 3_000_000)
        val view = controller(player)
        val bar = view.findViewById<SeekBar>(R.id.media_controller_seek_bar)
        val drag = shadowOf(bar).onSeekBarChangeListener
        // The drag starts with the bar at 900 of 1000.
        bar.progress = 900
        drag.onStartTrackingTouch(bar)
        drag.onProgressChanged(bar, 250, true)
        bar.progress = 250
        drag.onStopTrackingTouch(bar)
        // 250/1000 of 3,725,000 ms is a single seek to 931,250.
        assertEquals(listOf(931_250), player.seeks)
        player.position = 3_000_000
        drag.onStopTrackingTouch(bar)
        // 1000 * 3,000,000 overflows an Int; the bar still shows 805 thousandths
        assertEquals(805, bar.progress)
        // 3,000,000 ms is 50 minutes.
        assertEquals("50:00", view.findViewById<TextView>(R.id.media_controller_playtime).text)
        // only the drag that ended before its start counts as scrubbing back
        assertEquals(1, player.scrubbedBack)
    }

    @Test
    fun progressUpdatesBearAnUnknownDurationAndStopAfterRepeatedStarts() {
        // A zero duration is unknown: the test only checks that the time label still updates from
        // the 5,000 ms position.
        val player = Player(0, 5_000)
        // fadeIn runs a second time, so the updates are started twice.
        val view = controller(player).apply { fadeIn() }
        val bar = view.findViewById<SeekBar>(R.id.media_controller_seek_bar)
        val time = view.findViewById<TextView>(R.id.media_controller_playtime)
        // Real time passes so any delayed update is due, and then the looper runs it.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("00:05", time.text)

        // Once a drag starts, updates stop even after two starts. The position moves to 65 s, but
        // the label stays at 00:05.
        shadowOf(bar).onSeekBarChangeListener.onStartTrackingTouch(bar)
        player.position = 65_000
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("00:05", time.text)
    }
}
