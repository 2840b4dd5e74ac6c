package flipboard.gui.section

import flipboard.model.FeedItem
import kotlin.jvm.internal.Ref

internal class GroupExpander(private val item_ref: Ref.ObjectRef<FeedItem>) : (FeedItem) -> Sequence<FeedItem> {
    override fun invoke(item: FeedItem): Sequence<FeedItem> {
        // Non-storyboard groups are flattened into children linked to the group and stored in
        // item_ref. Null children yield nothing.
        if (item.isGroup() && !item.isStoryBoard()) {
            item_ref.element = item
            item.getItems()?.forEach {
                it.setParentGroup(item)
            }
            return item.getItems()?.asSequence() ?: emptySequence()
        }
        return sequenceOf(item)
    }
}
