/*
 * Inflates the action_list_item layout and keeps direct references to its title, description, icon
 * and selected-icon views, so callers can fill the row without looking them up again.
 */
package flipboard.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import core.app.R

class ActionListItemHolder(parent: ViewGroup) {
    val itemView: View

    val titleView: TextView
    val descriptionView: TextView
    val iconView: ImageView
    val selectedIconView: View

    init {
        // attachToRoot is false, so the row gets layout params from the parent but is not added to
        // it; the caller must add it.
        itemView = LayoutInflater.from(parent.context).inflate(R.layout.action_list_item, parent, false)

        titleView = itemView.findViewById(R.id.action_list_item_title) as TextView
        descriptionView = itemView.findViewById(R.id.action_list_item_description) as TextView
        iconView = itemView.findViewById(R.id.action_list_item_icon) as ImageView
        selectedIconView = itemView.findViewById(R.id.action_list_item_selected_icon)
    }
}
