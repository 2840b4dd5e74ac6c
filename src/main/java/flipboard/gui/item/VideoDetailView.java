/*
 * Fills a video card inflated from a layout with an item's title and picture; setItem stores the
 * item as the view's tag for the click handler to read.
 */
package flipboard.gui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.R;
import flipboard.model.FeedItem;
import flipboard.util.ImageLoader;

/**
 * A video item: its picture, title and a play button. A tap goes to the activity's
 * onDetailImageClicked (the layout's onClick) with the item as the view's tag, which plays it.
 */
public class VideoDetailView extends FrameLayout {
    public VideoDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItem(FeedItem item) {
        setTag(item);
        ((TextView) findViewById(R.id.video_title)).setText(item.getTitle());
        // Without an image the picture view is left as it was; only the title changes.
        if (item.getImage() != null) {
            ImageLoader.with(getContext()).load(item.getImage().getBestUrl()).into(findViewById(R.id.video_image));
        }
    }
}
