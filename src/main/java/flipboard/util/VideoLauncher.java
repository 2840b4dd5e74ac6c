/*
 * Picks the player screen from the item's video info and builds its intent. The extras that every
 * player gets are added after that choice, just before the launch.
 */
package flipboard.util;

import android.app.Activity;
import android.content.Intent;

import flipboard.activities.VideoActivity;
import flipboard.activities.YouTubePlayerActivity;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;

/** Plays an item's video: a YouTube video in YouTubePlayerActivity, a video file in VideoActivity. */
public final class VideoLauncher {
    private VideoLauncher() {
    }

    /**
     * articleUrl (else the item's page) and impressionValues (else the item's) go to VideoActivity
     * for its usage and ad metrics. An item without a video opens nothing.
     */
    public static void open(Activity activity, String sectionId, String articleUrl, FeedItem item,
                            AdMetricValues impressionValues, String navFrom, boolean openedFromBriefing) {
        // The item must not be null; its video info may be null, which leads to the warning
        // branch.
        FeedItem.VideoInfo video = item.getVideoInfo();
        Intent intent;
        // A YouTube id wins: a video with both an id and an H.264 URL opens in
        // YouTubePlayerActivity, which gets only the section, item and video ids.
        if (video != null && video.youtubeId != null) {
            intent = new Intent(activity, YouTubePlayerActivity.class)
                    .putExtra("sid", sectionId)
                    .putExtra("extra_current_item", item.getId())
                    .putExtra("youtube_video_id", video.youtubeId);
        } else if (video != null && video.h264URL != null) {
            // This branch fills in defaults: a null articleUrl becomes the item's source URL, and
            // null impressionValues become the video's own metric values.
            intent = new Intent(activity, VideoActivity.class)
                    .putExtra("video_url", video.h264URL)
                    .putExtra("video_type", "type_h264")
                    .putExtra("extra_section_id", sectionId)
                    .putExtra("feed_item_id", item.getId())
                    .putExtra("article_url", articleUrl != null ? articleUrl : item.getSourceURL())
                    .putExtra("impressionValues", impressionValues != null ? impressionValues : video.metric_values);
        } else {
            Log2.main.warning("item %s has no video", item.getId());
            return;
        }
        // The nav-from value, usage logging and the briefing flag go to both screens.
        activity.startActivity(intent.putExtra("flipboard_nav_from", navFrom)
                .putExtra("log_usage", true)
                .putExtra("opened_from_briefing", openedFromBriefing));
    }
}
