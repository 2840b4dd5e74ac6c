/*
 * Fills an ad page inflated from a layout. bindAd loads the ad's image and sets the tap handler,
 * setVideoInfo may then swap that handler for video playback, and bindItem sets the sponsored
 * line. bindAd must run before setVideoInfo, whose handler uses the section that bindAd stored.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.R;
import app.rx.LoggingObserver;
import app.rx.ValueHolder;
import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.service.AdManager;
import flipboard.service.AdTracker;
import flipboard.service.Section;
import flipboard.util.Downloader;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * An image ad's page: its image, a "sponsored" line naming the item it is shown in, and a play
 * button when the ad has a video. A tap opens the ad (or plays its video).
 */
public class AdItemView extends FrameLayout {
    /**
     * Kept from bindAd for setVideoInfo's click handler.
     */
    private Section section;

    public AdItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the ad's downloaded image; a tap sends the click and opens the ad's page. */
    public void bindAd(Section section, AdManager.AdHolder holder) {
        this.section = section;
        ImageView image = findViewById(R.id.ad_image);
        // The image arrives asynchronously and is decoded on the main thread; a download without a
        // value leaves the image empty.
        Downloader.download(holder.image.url).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingObserver<ValueHolder<Pair<byte[], String>>>() {
            @Override
            public void onNext(ValueHolder<Pair<byte[], String>> file) {
                if (file.getValue() != null) {
                    byte[] bytes = file.getValue().first;
                    // decodeByteArray gives null for bytes it cannot decode, which clears the
                    // image.
                    image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                }
            }
        });
        FeedItem adItem = holder.ad.item;
        // An ad without an item gets no click handler of its own.
        setOnClickListener(adItem == null ? null : v -> {
            AdTracker.trackClick(adItem.getClickValue(), null, holder.ad, false);
            AdTracker.openAdClick((Activity) getContext(), section, holder.ad, adItem.getSourceURL());
        });
    }

    /** Shows the play button when the ad's item is a video ad; a tap then plays it. */
    public void setVideoInfo(Ad ad) {
        View play = findViewById(R.id.ad_play);
        boolean video = ad.item != null && ad.item.isVideoAd();
        play.setVisibility(video ? VISIBLE : GONE);
        // Replaces bindAd's handler, so a video ad plays instead of opening its page.
        if (video) {
            setOnClickListener(v -> VideoAdItemView.play(getContext(), section, ad.item));
        }
    }

    /** Names the item the ad is shown in. */
    public void bindItem(Section section, FeedItem item) {
        TextView label = findViewById(R.id.ad_label);
        // The item's title fills the format argument of the sponsored string.
        label.setText(getResources().getString(R.string.ad_sponsored_in, item.getTitle()));
    }
}
