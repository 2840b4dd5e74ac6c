/*
 * Shortens a count to thousands or millions with one decimal and puts it in a plural string chosen
 * by the full count.
 */
package flipboard.gui.section

import android.content.Context
import app.R
import flipboard.model.FeedItem
import java.util.Locale

/** Counts as shown on cards: "980 followers", "12.4K followers", "3.1M articles". */
object MetricFormatter {
    @JvmStatic
    fun formatFollowers(context: Context, metric: FeedItem.Metric): String? = format(context, R.plurals.metric_followers, metric.value)

    @JvmStatic
    fun formatArticles(context: Context, metric: FeedItem.Metric): String? = format(context, R.plurals.metric_articles, metric.value)

    private fun format(context: Context, plural: Int, value: Long): String {
        // A zero decimal is then dropped: 3_000 gives "3.0K" and then "3K", while 12_400 gives
        // "12.4K".
        val short = when {
            value < 1_000 -> value.toString()
            value < 1_000_000 -> String.format(Locale.US, "%.1fK", value / 1_000.0)
            else -> String.format(Locale.US, "%.1fM", value / 1_000_000.0)
        }.replace(".0", "")
        // The plural quantity is an Int, so counts above Int.MAX_VALUE are capped.
        return context.resources.getQuantityString(plural, if (value > Int.MAX_VALUE) Int.MAX_VALUE else value.toInt(), short)
    }
}
