/*
 * Shows one image in a zoomable view with a toolbar title, from either a bare image address or a
 * feed item. Both public constructors lead into the private one, which inflates the layout, sets
 * the title at once and starts the image load. The item, when there is one, is kept only to hand
 * to DetailActivity.configureToolbar when the view is attached.
 */
package flipboard.gui.item;

import android.widget.FrameLayout;

import app.R;
import flipboard.activities.DetailActivity;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.util.ImageLoader;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

/**
 * An image full screen: pinch or double-tap to zoom, drag to pan; under the activity's toolbar
 * (set up by DetailActivity.configureToolbar once shown).
 */
public class ImageDetailView extends FrameLayout {
    private final DetailActivity activity;
    private final FeedItem item;
    private final ImageViewTouch imageView;

    /** An image by its address; the caption, when given, titles the toolbar. */
    public ImageDetailView(DetailActivity activity, String imageUrl, String caption) {
        this(activity, null, imageUrl, caption);
    }

    /** The section's image item. */
    public ImageDetailView(DetailActivity activity, Section section, FeedItem item) {
        // An item without an image gives a null address, so the view keeps its title but loads
        // nothing.
        this(activity, item, item.getImage() == null ? null : item.getImage().getBestUrl(), item.getTitle());
    }

    private ImageDetailView(DetailActivity activity, FeedItem item, String imageUrl, String title) {
        super(activity);
        this.activity = activity;
        this.item = item;
        inflate(activity, R.layout.detail_item_image, this);
        imageView = findViewById(R.id.image);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        ((FLToolbar) findViewById(R.id.toolbar)).setTitle(title);
        if (imageUrl != null) {
            ImageLoader.with(activity).load(imageUrl).into(imageView);
        }
    }

    public void setOnSingleTapListener(ImageViewTouch.OnImageViewTouchSingleTapListener listener) {
        imageView.setSingleTapListener(listener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs after the superclass call so the view is attached; for the address-only constructor
        // the item passed here is null.
        DetailActivity.configureToolbar(this, item, activity);
    }
}
