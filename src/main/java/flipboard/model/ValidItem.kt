package flipboard.model

/** The item when it can be opened on its own (the service gave it an id), else null. */
fun FeedItem.toValidItem(): FeedItem? = takeIf { it.id != null }
