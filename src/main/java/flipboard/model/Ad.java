/*
 * Holds one placed ad: the public fields and metric_values are kept as sent, and page is kept
 * through setPage and getPage.
 */
package flipboard.model;

import java.util.List;

/**
 * An ad the ad service placed, with the addresses its verification vendors are told about it at.
 */
public class Ad {
    public int ad_id;
    public String ad_type;
    /** Pages to leave after the previous ad before this one. */
    public int min_pages_before_shown;
    /** The ad's content item (MRAID, video), if any. */
    public FeedItem item;
    /** The creative of an image ad. */
    public Image image;
    public List<String> vendor_verification_scripts;
    private AdMetricValues metric_values;
    /** The page the ad goes on. */
    private int page;

    /** A native ad shows its item among the feed's items; the others fill a page with their creative. */
    public boolean isNative() {
        // The constant is compared first, so a missing ad_type reads as not native instead of
        // throwing; "mraid" ads count as native too.
        return "native".equals(ad_type) || "mraid".equals(ad_type);
    }

    public AdMetricValues getMetricValues() {
        return metric_values;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
