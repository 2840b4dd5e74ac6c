/*
 * Binds an intro video ad's page, which is inflated from a layout with a video_ad_title text and a
 * video_ad_play button, and starts full-screen play from that button. bindItem must run after
 * inflation, since it finds both children by id. play builds the intent that opens VideoActivity
 * with the video's resolved address, the section id and the ad's metric URLs.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.R;
import flipboard.activities.VideoActivity;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.util.Downloader;

/**
 * A video ad's page (the intro ad): its title and a play button that plays it full screen.
 */
public class VideoAdItemView extends FrameLayout {
    public VideoAdItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindItem(Section section, FeedItem item) {
        ((TextView) findViewById(R.id.video_ad_title)).setText(item.getTitle());
        findViewById(R.id.video_ad_play).setOnClickListener(v -> play(getContext(), section, item));
    }

    /** Plays the ad's video (its source URL) in VideoActivity, with the ad's metrics. */
    static void play(Context context, Section section, FeedItem item) {
        // With no section, the section id extra is still put, with a null value.
        Intent intent = new Intent(context, VideoActivity.class)
                .putExtra("video_url", Downloader.resolve(item.getSourceURL()))
                .putExtra("extra_section_id", section == null ? null : section.getRemoteId())
                .putExtra("flipboard_nav_from", "flipmag");
        // The metric URLs are Parcelable, so they go in the intent; an item with no video info
        // sends none.
        if (item.getVideoInfo() != null) {
            intent.putExtra("impressionValues", item.getVideoInfo().metric_values);
        }
        context.startActivity(intent);
    }
}
