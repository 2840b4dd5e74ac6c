/*
 * A button bound to one section. Each tap flips the section's followed flag, redraws the label,
 * text colour and background to match, and reports the change as a follow or unfollow usage event.
 * setSection must be called first; until then taps do nothing.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import app.R
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Follows or unfollows its section when tapped; its word and colour show which. */
class FollowButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs) {
    private var section: Section? = null
    /**
     * Stays null unless setFrom is called, and is then sent as a null nav_from.
     */
    private var from: String? = null

    init {
        setOnClickListener { section?.let { toggle(it) } }
    }

    fun setSection(section: Section) {
        this.section = section
        show(section.isFollowed)
    }

    /** Where the button is shown; sent as the follow event's nav_from. */
    fun setFrom(from: String) {
        this.from = from
    }

    private fun toggle(section: Section) {
        // The state changes before show and the event, so both read the new value: tapping a
        // followed section shows the follow label and sends unfollow.
        section.isFollowed = !section.isFollowed
        show(section.isFollowed)
        val action = if (section.isFollowed) UsageEvent.EventAction.follow else UsageEvent.EventAction.unfollow
        UsageEvent.create(action, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.nav_from, from)
            .submit()
    }

    private fun show(followed: Boolean) {
        setText(if (followed) R.string.follow_button_following else R.string.follow_button_follow)
        setTextColor(ContextCompat.getColor(context, if (followed) R.color.follow_button_following_text else R.color.follow_button_text))
        setBackgroundResource(if (followed) R.color.follow_button_following else R.color.follow_button)
    }
}
