package flipboard.gui.section

import flipboard.model.FeedItem
import kotlin.jvm.internal.Ref

internal class GroupExpander(private val lastGroup: Ref.ObjectRef<FeedItem>) : (FeedItem) -> Sequence<FeedItem> {
    override fun invoke(item: FeedItem): Sequence<FeedItem> {
        // Non-storyboard groups are flattened into children linked to the group and stored in
        // lastGroup. Null children yield nothing.
        if (item.isGroup() && !item.isStoryBoard()) {
            lastGroup.element = item
            item.getItems()?.forEach {
                it.setParentGroup(item)
            }
            return item.getItems()?.asSequence() ?: emptySequence()
        }
        return sequenceOf(item)
    }
}
