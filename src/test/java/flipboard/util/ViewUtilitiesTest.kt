/*
 * Checks under Robolectric how TypefaceSpan adjusts a paint when swapping typefaces, and that
 * ActionListItemHolder inflates its row with all four views found but without attaching it to the
 * parent.
 */
package flipboard.util

import android.graphics.Typeface
import android.text.TextPaint
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewUtilitiesTest {
    /** Keeps the fake-bold flag, which the test graphics layer drops. */
    private class RecordingPaint(old: Typeface) : TextPaint() {
        var fakeBold = false

        init { typeface = old }

        /**
         * No call to super, so only fakeBold records what the span asked for.
         */
        override fun setFakeBoldText(fakeBoldText: Boolean) { fakeBold = fakeBoldText }
    }

    @Test
    fun typefaceSpanSimulatesStylesTheNewTypefaceLacks() {
        val plain = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        val paint = RecordingPaint(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC))
        // From a bold italic paint to a plain typeface, the span is expected to fake bold, skew by
        // -0.25 and set the new typeface.
        TypefaceSpan(plain).updateDrawState(paint)
        assertTrue(paint.fakeBold)
        assertEquals(-0.25f, paint.textSkewX, 0f)
        assertSame(plain, paint.typeface)

        val bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        val boldPaint = RecordingPaint(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD))
        // Bold to bold needs nothing simulated, checked here through the measure path.
        TypefaceSpan(bold).updateMeasureState(boldPaint)
        assertFalse(boldPaint.fakeBold)
        assertEquals(0f, boldPaint.textSkewX, 0f)
    }

    @Test
    fun actionListItemHolderInflatesOneUnattachedRow() {
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        val holder = ActionListItemHolder(parent)
        assertNull(holder.itemView.parent)
        assertEquals(0, parent.childCount)
        assertNotNull(holder.titleView)
        assertNotNull(holder.descriptionView)
        assertNotNull(holder.iconView)
        assertNotNull(holder.selectedIconView)
    }
}
