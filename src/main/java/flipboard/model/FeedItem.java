/*
 * Holds one feed item as the content service sends it, plus the read state, ad holder, parent
 * group, commentary and group items, which setters change. The type string decides what kind of
 * item it is through the is... checks; each compares against a literal, so a null type makes them
 * all false. Several getters follow refersTo to the item this one stands for: getPrimaryItem goes
 * one level, and findAdditionalUsage goes down the whole chain. getCommentary and Commentary's
 * metrics return empty objects instead of null.
 */
package flipboard.model;

import java.util.Collections;
import java.util.List;

import flipboard.service.AdManager;

/**
 * An item of a section's feed, as the content service sends it.
 */
public class FeedItem implements ItemFromServer {
    private String id;
    /** "post", "image", "video", "album", ... */
    private String type;
    private String title;
    private Image image;
    /** The AMP version of the item's page, when it has one. */
    private String ampURL;
    private Article article;
    /** The service whose content it is, e.g. a news site with a metered paywall. */
    private String contentService;
    private boolean meteringEnabled;
    /** Unless the service says no (false), the item is marked read when opened. */
    private Boolean canRead;
    private boolean read;
    private boolean canReply;
    private List<Comment> comments;
    /** The ad the item was opened from, if any; its usage events name it. */
    private transient AdManager.AdHolder adHolder;
    /** The paged magazine (flipmag) of the item, if it has one. */
    private String sourceMagazineURL;
    /** An MRAID ad shown over the whole page. */
    private boolean full_bleed;
    private String caption;
    private String sourceURL;
    private String cta_text;
    private String partnerID;
    /** Usage values the service asks to have sent back with events about this item. */
    private Object additionalUsage;
    /** The item this one stands for, e.g. a post's article. */
    private FeedItem refersTo;
    /** A group's items, the lead one first. */
    private List<FeedItem> items;
    /** The sections of a carousel item. */
    private List<ConfigSection> sections;
    /** The group an item was shown in, once the feed expanded it. */
    private transient FeedItem parentGroup;
    private Reason reason;
    private VideoInfo videoInfo;
    private Vast vast;
    private Ad flintAd;
    /** Sent as the click metric when the item's call to action is clicked. */
    private List<String> click_value;
    /** For an item that stands for a section (a magazine recommendation): the section's remote id, feed type and service. */
    private String remoteid;
    private String feedType;
    private String service;
    private String imageUrl;
    private String authorDisplayName;
    private String sourceDomain;
    private Commentary commentary;
    /** A video item's short clip for inline play, and its size in pixels. */
    private String videoClipURL;
    /**
     * 0 when never set.
     */
    private int width, height;
    /** A storyboard video item's video, what its render hints ask, and the overlays shown on it. */
    private String customizerVideoUrl;
    private RenderHints itemRenderHints;
    private List<OverlayCustomization> overlayCustomizations;
    private List<String> clickTrackingUrls;

    /** Why the item is shown, e.g. "Sponsored". */
    public static class Reason {
        private String text;

        public String getText() {
            return text;
        }
    }

    /** What people say about an item, by its social id: the profile's follower and article counts. */
    public static class Commentary {
        private String id;
        private List<Metric> profileMetrics;

        public String getId() {
            return id;
        }

        public List<Metric> getProfileMetrics() {
            // Returns an immutable empty list, not null, when none were sent, so callers can't add
            // to it.
            return profileMetrics != null ? profileMetrics : Collections.<Metric>emptyList();
        }
    }

    /** One count, by its type ("follower", "articles"). */
    public static class Metric {
        private String type;
        private long value;

        public String getType() {
            return type;
        }

        public long getValue() {
            return value;
        }
    }

    public static class RenderHints {
        public boolean autoplayWithoutSound;
    }

    /** A text shown over a storyboard video. */
    public static class OverlayCustomization {
        public String text;
    }

    public static class VideoInfo {
        /**
         * The same Parcelable lists that VideoAdItemView puts in the player's intent.
         */
        public AdMetricValues metric_values;
        /** The video's file, or its YouTube id for a YouTube video. */
        public String h264URL;
        public String youtubeId;
    }

    /** A reader's comment on the item. */
    public static class Comment {
        public String authorDisplayName;
        public String text;
    }

    /** The article a post is about. */
    public static class Article {
        public String url;
    }

    /**
     * Sets only the type; every other field stays null, false or 0 until it is set.
     */
    public FeedItem(String type) {
        this.type = type;
    }

    public boolean isPost() {
        return "post".equals(type);
    }

    public boolean isImage() {
        return "image".equals(type);
    }

    public boolean isVideo() {
        return "video".equals(type);
    }

    public boolean isAlbum() {
        return "album".equals(type);
    }

    public boolean isAMP() {
        // True whenever ampURL is non-null; no other field is read.
        return ampURL != null;
    }

    public String getAmpURL() {
        return ampURL;
    }

    public String getTitle() {
        return title;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public Article getArticle() {
        return article;
    }

    public String getContentService() {
        return contentService;
    }

    public boolean getMeteringEnabled() {
        return meteringEnabled;
    }

    public boolean getCanRead() {
        // Unboxes only when canRead is non-null, so a missing value gives true without throwing.
        return canRead == null || canRead;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    @Override
    public boolean getCanReply() {
        return canReply;
    }

    public AdManager.AdHolder getAdHolder() {
        return adHolder;
    }

    public void setAdHolder(AdManager.AdHolder adHolder) {
        this.adHolder = adHolder;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSourceURL(String sourceURL) {
        this.sourceURL = sourceURL;
    }

    public String getH264URL() {
        // Returns null when the item has no video info, as getMetricValues does.
        return videoInfo == null ? null : videoInfo.h264URL;
    }

    public String getVideoClipURL() {
        return videoClipURL;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getCustomizerVideoUrl() {
        return customizerVideoUrl;
    }

    public RenderHints getItemRenderHints() {
        return itemRenderHints;
    }

    public List<OverlayCustomization> getOverlayCustomizations() {
        return overlayCustomizations;
    }

    public List<String> getClickTrackingUrls() {
        return clickTrackingUrls;
    }

    /** The metric URLs of a video item. */
    public AdMetricValues getMetricValues() {
        return videoInfo == null ? null : videoInfo.metric_values;
    }

    /** The item's image, else that of the item it stands for. */
    public Image getAvailableImage() {
        // Falls back one level through getPrimaryItem. A post with no image that refers to an
        // article with one returns the article's image. With no refersTo the primary item is this
        // item itself, so a missing image gives null.
        return image != null ? image : getPrimaryItem().image;
    }

    public String getId() {
        return id;
    }

    /** The page the item comes from. */
    public String getSourceURL() {
        return sourceURL;
    }

    public String getCaption() {
        return caption;
    }

    public String getCta_text() {
        return cta_text;
    }

    public String getArticlePartnerID() {
        // Always the primary item's partnerID, so a post that refers to an article reports the
        // article's partner id.
        return getPrimaryItem().partnerID;
    }

    /** The usage values of this item, else of the item it stands for. */
    public Object findAdditionalUsage() {
        // Recurses down the refersTo chain until it finds a non-null value or reaches the end. Its
        // own value wins whenever it is set. For A to B to C where only C has usage values, A
        // returns C's.
        return additionalUsage != null || refersTo == null ? additionalUsage : refersTo.findAdditionalUsage();
    }

    public FeedItem getPrimaryItem() {
        // Follows one link only; if refersTo itself refers to another item, that item is not
        // returned.
        return refersTo != null ? refersTo : this;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    /** A group of items (a storyboard is one too). */
    public boolean isGroup() {
        // Decided by items being non-null, so an empty list still makes a group; the type is not
        // read.
        return items != null;
    }

    /** A storyboard: a group shown as one page of its own. */
    public boolean isStoryBoard() {
        // Read from the type alone, so a storyboard whose items were never set is not a group.
        return "storyboard".equals(type);
    }

    /** An item shown alone on a page, apart from the feed's items: the curation edu page. */
    public boolean isFullPage() {
        return "curation_edu".equals(type);
    }

    public FeedItem getParentGroup() {
        return parentGroup;
    }

    public void setParentGroup(FeedItem parentGroup) {
        this.parentGroup = parentGroup;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
    }

    public String getRemoteid() {
        return remoteid;
    }

    public String getFeedType() {
        return feedType;
    }

    public String getService() {
        return service;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    /** The web site the item comes from, as shown under its title. */
    public String getSourceDomain() {
        return sourceDomain;
    }

    /** The item's commentary; empty until the service sent some. */
    public Commentary getCommentary() {
        // Returns a new empty Commentary on every call while none is set, so changes made to it
        // are lost unless passed to setCommentary.
        return commentary != null ? commentary : new Commentary();
    }

    public void setCommentary(Commentary commentary) {
        this.commentary = commentary;
    }

    public Reason getReason() {
        return reason;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public Vast getVAST() {
        return vast;
    }

    public boolean isVast() {
        // True whenever VAST data is present, whatever the type; isVideoAd also requires the type
        // "video".
        return vast != null;
    }

    public Ad getFlintAd() {
        return flintAd;
    }

    public List<String> getClickValue() {
        return click_value;
    }

    public String getSourceMagazineURL() {
        return sourceMagazineURL;
    }

    public boolean isMraidAd() {
        return "mraid".equals(type);
    }

    public boolean isMraidFullBleed() {
        // The full_bleed flag counts only for MRAID items.
        return "mraid".equals(type) && full_bleed;
    }

    /** A video ad: a video item with its VAST data. */
    public boolean isVideoAd() {
        return "video".equals(type) && vast != null;
    }

    public List<ConfigSection> getSections() {
        return sections;
    }
}
