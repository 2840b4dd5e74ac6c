/*
 * Shows one feed item full screen and keeps the reading stats and ads for it. onCreate picks one
 * page for the item: a metering roadblock, an image or web page built from intent extras, a
 * loading view that waits for a section fetch, or a flipmag, image, video or web view from
 * createDetailView. Only flipmags are wrapped in a PagedFlipView. The flip view's FlipEvents drive
 * flip counting, AdManager updates on a background scheduler and ad-page insertion on the main
 * thread. Foreground time, flip count and whether the last page was reached build up until
 * onDestroy reports them through reportItemViewed. Touch handling adds pinch-to-close on tablets
 * and swipe or scroll exits for items opened from a briefing.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.R;
import app.analytics.ScreenTracker;
import app.json.JsonSerializer;
import app.usage.UsageTracker;
import app.util.AndroidUtil;
import app.util.Observer;
import app.util.rx.LifecycleBinder;
import app.rx.LoggingObserver;
import app.rx.ValueHolder;

import flipboard.app.flipview.FlipEvents;
import flipboard.app.flipview.Page;
import flipboard.app.flipview.PageContainer;
import flipboard.app.flipview.PagedFlipView;
import flipboard.app.flipview.ViewPage;
import flipboard.gui.FLWebView;
import flipboard.gui.FlipDirection;
import flipboard.gui.RoadBlock;
import flipboard.gui.SocialBarTablet;
import flipboard.gui.ToastHelper;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.item.BriefingDetailView;
import flipboard.gui.item.FlipmagDetailView;
import flipboard.gui.item.ImageDetailView;
import flipboard.gui.item.VideoDetailView;
import flipboard.gui.item.WebDetailView;
import flipboard.gui.section.BriefingItems;
import flipboard.gui.section.LoadingSectionView;
import flipboard.gui.section.SectionEvents;
import flipboard.gui.section.SectionUsageTimeEvent;
import flipboard.gui.section.item.AdItemView;
import flipboard.gui.section.item.VideoAdItemView;
import flipboard.model.Ad;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.ItemFromServer;
import flipboard.service.AdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.ItemResolver;
import flipboard.service.Section;
import flipboard.service.SectionFetcher;
import flipboard.util.Downloader;
import flipboard.util.ErrorReporter;
import flipboard.util.ImageSaver;
import flipboard.util.IntentBuilder;
import flipboard.util.LaunchTimer;
import flipboard.util.Log2;
import flipboard.util.MeteredView;
import flipboard.util.MeteringHelper;
import flipboard.util.PageLoadWebViewClient;
import flipboard.util.PostLinkHelper;
import flipboard.util.TraceLog;
import flipboard.util.VideoLauncher;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Many fields are written as side effects of the view builders: createDetailView sets isFlipmag,
 * allowsPageSwipe, fadeOutOnFinish and webDetailView. onCreate reads some of them, such as
 * isFlipmag, right after that call, so the order of those calls matters.
 */
public class DetailActivity extends SectionItemActivity {

    /**
     * Logs the page count and current index each time a flip finishes in the flip view built by
     * onCreate.
     */
    private static final Log2 detailTabLog = Log2.create("detail-tab");

    /**
     * Largest pointer count seen since the last ACTION_DOWN. The pinch-to-close only fires when
     * this is exactly 2, so a gesture that ever used three fingers never closes the screen.
     */
    private int maxPointerCount;

    private String flipboardButtonTitle;
    /**
     * Foreground time added up across pause and resume cycles. onPause adds the span since
     * resumedAtMillis, and reportItemViewed sends it and sets it back to zero.
     */
    private long timeSpentMillis;
    /**
     * SystemClock.elapsedRealtime() at the last resume or report. It is the start point that
     * onPause measures from.
     */
    private long resumedAtMillis;
    /**
     * Set once a flipmag goes idle on its last page and stays set until reportItemViewed resets
     * it.
     */
    boolean reachedLastPage = false;
    /**
     * Starts at 1 because the first page counts as seen. Each FLIP_WILL_COMPLETE adds one, and
     * reportItemViewed sets it back to 1.
     */
    int flipCount = 1;
    /**
     * True while the item is expected from a section fetch. onCreate then keeps the activity open
     * even with no detail view, and the section observer clears it or sets it again on each retry.
     */
    boolean fetchNewSection;
    /**
     * Read from the extra_launched_by_sstream extra. When set, configureToolbar gives the social
     * bar or toolbar a button back to originSection.
     */
    private boolean launchedBySStream;
    /**
     * Section that the toolbar's back button leads to when launchedBySStream is set. It is found
     * in the user's sections, created and added when unknown, or falls back to the current
     * section.
     */
    private Section originSection;
    /**
     * When set, finish() swaps the exit animation for a fade. Image views and the pinch-to-close
     * gesture set it.
     */
    private boolean fadeOutOnFinish;
    /**
     * Pixel values computed in onCreate from 14dp and 120dp. A downward drag on the first flipmag
     * page only needs to pass the small threshold, while an upward drag on the last page needs the
     * large one.
     */
    private float swipeDownThreshold;
    private float swipeUpThreshold;
    /**
     * Y position of the last ACTION_DOWN. Later events are measured from it to detect swipe
     * dismissal.
     */
    private float touchDownY;

    /**
     * Taken from the opened_from_briefing extra. It turns on swipe-to-exit in handleSwipeDismiss
     * and the edge-scroll exit in createDetailView.
     */
    private boolean openedFromBriefing = false;
    /**
     * Set by createDetailView when it builds a flipmag. It decides orientation, whether a flip
     * view is used, and whether swipe dismissal applies.
     */
    private boolean isFlipmag;

    String navFrom;
    FeedItem currentItem;
    /**
     * Stays null when the detail is shown as a single view. Much of the code null-checks it to
     * tell the two modes apart.
     */
    PagedFlipView flipView;
    /**
     * Last web view created by createDetailView or createDetailViewFromExtras. onDestroy blanks
     * it, and touch and toolbar code read it.
     */
    private WebDetailView webDetailView;

    /**
     * Flipmags follow the superclass orientation, except on one manufacturer and model pair where
     * they are locked to portrait. Every other kind of content lets the user rotate freely. The
     * result depends on isFlipmag, so this must run after the detail view is built.
     */
    @Override
    protected void applyOrientation() {
        if (isFlipmag) {
            if (Build.MANUFACTURER.toLowerCase().contains("amazon") && Build.MODEL.toLowerCase().equals("kftt")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                super.applyOrientation();
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    /**
     * Fetches related content once the current flipmag's pages load, then appends a briefing page
     * of up to five items. The page is added only if at least three items qualify. The cast below
     * assumes the flip view's current page is a FlipmagDetailView, so this is only called right
     * after such a page has been added.
     */
    private void addBriefingPage() {
        FlipmagDetailView flipmagView = (FlipmagDetailView) flipView.getCurrentView().getChild();

        FlipboardManager.getInstance().getRelatedContentService().fetchRelated(currentItem, flipmagView.getPageLoadObservable())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<FeedItem>() {
            @Override
            public void accept(FeedItem briefing) {
                List<FeedItem> candidates = briefing.getItems();
                List<FeedItem> items = new ArrayList<>();
                // With a lead item it takes the first slot and four more are allowed, five in all.
                // Without one, all five come from the loop.
                FeedItem leadItem = BriefingItems.pickLeadItem(candidates, 20);
                int maxItems;
                if (leadItem != null) {
                    items.add(leadItem);
                    maxItems = 4;
                } else {
                    maxItems = 5;
                }
                for (FeedItem item : candidates) {
                    if (maxItems <= 0) {
                        break;
                    }
                    // Skips the lead item (already added), non-posts, untitled items and items
                    // already in the section, so the briefing does not repeat what the reader came
                    // from.
                    if (item != leadItem && item.isPost() && !TextUtils.isEmpty(item.getTitle())
                            && !section.containsItem(item)) {
                        items.add(item);
                        maxItems--;
                    }
                }

                // With, say, only two qualifying items no page is added and hasBriefingPage stays
                // false.
                if (items.size() >= 3) {
                    BriefingDetailView briefingView = BriefingDetailView.create(DetailActivity.this, briefing.getTitle(),
                            items, section, currentItem, navFrom);
                    DetailActivity.this.flipView.addPage(briefingView, null);
                    // The current page is still the flipmag, so it is told that its pages changed
                    // once the briefing page is added after it.
                    View briefingPageView = flipView.getCurrentView().getChild();
                    if (briefingPageView instanceof FlipmagDetailView) {
                        ((FlipmagDetailView) briefingPageView).onPagesChanged();
                    }
                    // Once set, tryInsertAdPage drops image ads whose page index is at or past the
                    // flipmag's page count.
                    hasBriefingPage = true;
                }
            }
        }).compose(LifecycleBinder.<FeedItem>bind(this)).subscribe(new LoggingObserver<FeedItem>());
    }

    /**
     * Finishes and then replaces the exit animation with a slide to the bottom or top.
     * overridePendingTransition must come after finish() to apply to this exit, and it also
     * replaces the fade finish() may have set.
     */
    private void exitWithTransition(boolean fromBottom) {
        finish();
        if (fromBottom) {
            overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom);
        } else {
            overridePendingTransition(R.anim.stay, R.anim.slide_out_to_top);
        }
    }

    /**
     * A single-element list. If currentItem is null, the list holds that null.
     */
    @Override
    public List<FeedItem> getFeedItems() {
        return Collections.singletonList(currentItem);
    }

    /**
     * Reports the flip view's size to the ad manager.
     */
    private final AdManager.ViewSizeProvider viewSizeProvider = new AdManager.ViewSizeProvider() {
        @Override
        public Point getViewSize() {
            // A new Point is (0, 0), so before a flip view exists the ad manager sees a zero size.
            Point point = new Point();
            FrameLayout flipView = DetailActivity.this.flipView;
            if (flipView != null) {
                point.set(flipView.getWidth(), flipView.getHeight());
            }
            return point;
        }
    };

    /**
     * Lock held whenever updatePageAds creates or replaces adManager, so a manager is created and
     * started only once per request.
     */
    final private Object adLock = new Object();

    /**
     * Ads inserted into the flipmag, by page index.
     */
    SparseArray<Ad> adsByPage = new SparseArray<Ad>();

    /**
     * AdManager calls this when an ad arrives. Inserting the page touches views, so the work is
     * posted to the main thread instead of being done in the callback.
     */
    private Function1<AdManager.AdHolder, Object> adCallback = new Function1<AdManager.AdHolder, Object>() {
        @Override
        public Object invoke(AdManager.AdHolder adResponse) {
            AdManager.log.info("AD_RECEIVED callback with offset %s", adResponse.ad.min_pages_before_shown);
            FlipboardManager.getInstance().postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    tryInsertAdPage();
                }
            });
            return null;
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // update the layout for the new configuration
        updateLayout();
    }

    /**
     * Called by the system when we're first launched; used by objects to load data and set up any initial state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The superclass may already have decided to finish during its own onCreate. Nothing more
        // is set up then.
        if (isFinishing()) {
            return;
        }

        Bundle extras = getIntent().getExtras();
        // No section and at most one extra means there is nothing to show.
        if (section == null && (extras == null || extras.size() <= 1)) {
            Log2.main.info("exiting, no section present");
            finish();
            return;
        }

        // zero network check
        if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
            String status = FlipboardManager.getInstance().getNetworkManager().getDataUsageSetting();
            if (status != null && status.equals("disabled")) {
                ToastHelper.show(this, getResources().getString(R.string.network_not_available));
                finish();
                return;
            }
        }

        setImmersiveMode(true);
        openedFromBriefing = getIntent().getBooleanExtra("opened_from_briefing", openedFromBriefing);
        swipeDownThreshold = AndroidUtil.dpToPx(this, 14.0F);
        swipeUpThreshold = AndroidUtil.dpToPx(this, 120.0F);
        // Ad spacing carried over from the screen that launched this one. finish() returns the
        // updated count, so ads stay evenly spaced across detail screens.
        pagesSinceLastAd = extras.getInt("pages_since_last_ad");

        boolean openedFromWidget = extras.getBoolean("extra_opened_from_widget", false);
        // Detail screens opened from a widget never allow navigation, whatever the superclass
        // decided.
        canNavigate &= !openedFromWidget;

        // isMeteringRequired needs metering and a content service equal to the section's service.
        // showRoadblock also holds when isBriefingPlus() is true and the item's service is
        // metered, even if the services differ.
        if (feedItem != null) {
            boolean contentServiceMatchesSection = feedItem.getContentService() != null && feedItem.getContentService().equals(section.getService());
            isMeteringRequired = feedItem.getMeteringEnabled() && contentServiceMatchesSection;
            showRoadblock =
                    feedItem.getMeteringEnabled() &&
                            (contentServiceMatchesSection ||
                                    (FlipboardManager.getInstance().isBriefingPlus() && FlipboardManager.getInstance().isMeteredService(feedItem.getContentService()))
                            );
        }

        // figure out what we want to show
        String detailId;
        // The saved id wins over the intent extra, so after recreation the last shown item comes
        // back. onSaveInstanceState only saves it when a flip view exists.
        if (savedInstanceState != null && savedInstanceState.containsKey("extra_current_item")) {
            detailId = savedInstanceState.getString("extra_current_item");
        } else {
            detailId = extras.getString("extra_current_item");
        }

        if (section != null) {
            currentItem = section.findItemById(detailId);
            currentItem = ItemResolver.resolve(currentItem);

            // If the item is no longer in the section after recreation, it is rebuilt from the
            // JSON saved in onSaveInstanceState and added back to the section, so later lookups by
            // id find it.
            if (currentItem == null && savedInstanceState != null) {
                String itemJson = savedInstanceState.getString("state_item_json");
                if (itemJson != null) {
                    currentItem = JsonSerializer.fromJson(itemJson, FeedItem.class);

                    if (section != null && currentItem != null) {
                        section.addItems(Collections.singletonList(currentItem));
                    }
                }
            }
            // When navigation is off, the section is marked in use, and widget opens are also
            // tracked.
            if (!canNavigate) {
                if (openedFromWidget) {
                    UsageTracker.trackWidgetOpen(getIntent(), section.getRemoteId(), detailId, currentItem);
                }
                section.markInUse();
            }
        }

        navFrom = extras.getString("flipboard_nav_from");

        // With no item found, a stub carrying only the id is used, so read marking and open
        // tracking still happen. A referring ad id above zero is attached to it as an AdHolder.
        FeedItem detailFeedItem = currentItem;
        if (detailFeedItem == null) {
            // stub an item so the item can still be marked as read and reported
            detailFeedItem = new FeedItem("synthetic-client-unknown-item-type");
            detailFeedItem.setId(detailId);
            // add ad info to item
            int adId = extras.getInt("extra_referring_ad_id");
            if (adId > 0) {
                Ad ad = new Ad();
                ad.ad_id = adId;
                ad.ad_type = extras.getString("extra_referring_ad_type");
                detailFeedItem.setAdHolder(new AdManager.AdHolder(ad));
            }
        }

        markItemAsRead(null, detailFeedItem, section);
        UsageTracker.trackItemOpened(detailFeedItem, section, navFrom, null);

        Page detailView;

        // the metering roadblock takes precedence over the other detail views
        MeteringHelper.AccessState meterState = MeteringHelper.getAccessState(this, feedItem);

        if (showRoadblock && meterState == MeteringHelper.AccessState.NONE) {
            final RoadBlock block = (RoadBlock) View.inflate(this, R.layout.nyt_roadblock, null);

            final String serviceName = feedItem.getContentService();

            block.setService(serviceName);
            block.setLogoClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onServiceLogoClicked(serviceName);
                }
            });
            block.setSubscribeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchServiceLogin(block, serviceName, true);
                }
            });
            block.setSignInClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchServiceLogin(block, serviceName, false);
                }
            });
            // The roadblock is always a single view, and createDetailView is never called, so
            // isFlipmag stays false.
            detailView = new ViewPage(block);
            isSingleView = true;
        } else {
            if (extras.getBoolean("section_fetch_new", false)) {
                fetchNewSection = true;
            }

            // when launched by S. Stream, the toolbar shows a button back to the originating section
            launchedBySStream = extras.getBoolean("extra_launched_by_sstream", false);
            if (launchedBySStream) {
                flipboardButtonTitle = extras.getString("extra_flipboard_button_title");
                // Origin section: the user's existing section with that id, or a new empty one
                // registered with the user. Without an id it is the current section.
                String originSectionId = getIntent().getStringExtra("extra_origin_section_id");
                if (originSectionId != null) {
                    originSection = flipboardManager.getUser().findSection(originSectionId);
                    // The section isn't known yet
                    if (originSection == null) {
                        originSection = new Section(originSectionId, null, null, null, null, false);
                        flipboardManager.getUser().addSection(originSection);
                    }
                } else {
                    originSection = section;
                }
            }

            // Both the image and the URL extras go to createDetailViewFromExtras, which also
            // checks the image key first.
            if (extras.containsKey("detail_image_url")) {
                detailView = createDetailViewFromExtras(extras);
                isSingleView = true;
            } else if (extras.containsKey("detail_open_url")) {
                // Snag URLs for situations where we simply want to open a web view
                detailView = createDetailViewFromExtras(extras);
                isSingleView = true;
            } else if (feedItem == null && fetchNewSection) {
                if (section != null) {
                    // Fetch the section and look for the item once the fetch is complete.
                    detailView = createSectionDetailView();
                    isSingleView = true;
                } else {
                    ErrorReporter.report(new IllegalStateException("Section null from sstream"), null);
                    fetchNewSection = false;
                    detailView = null;
                }
            } else if (currentItem != null) {
                // createDetailView sets isFlipmag, so it must run before the next line uses it.
                // Only flipmags are shown inside a flip view.
                detailView = createDetailView(currentItem);
                MeteringHelper.onItemOpened(this, currentItem);
                isSingleView = !isFlipmag;
            } else {
                detailView = null;
            }
        }

        // With no view and no pending fetch the screen closes. Widget-opened screens close through
        // closeDetail, others through finish().
        if (detailView == null && !fetchNewSection) {
            // if all else fails, close the detail view
            Log2.main.info("exiting, can't find a fitting detailview");
            ErrorReporter.report(new IllegalStateException("can't find a fitting detailview"), "section is " + section + ", item id is " + currentItemId + ", extras: " + extras);
            if (openedFromWidget) {
                closeDetail();
            } else {
                finish();
            }
            return;
        }

        // Wrap the detail view in a flip view unless it is a single view.
        if (!isSingleView) {
            // Flip view for a single flipmag: no load-more, no flip-to-refresh, four textures and
            // the default cancel distance.
            flipView = new PagedFlipView(this, FlipDirection.Companion.getDefault()) {
                @Override
                protected int getCancelDistance() {
                    return defaultCancelDistance;
                }

                @Override
                protected boolean isLoadMoreEnabled() {
                    return false;
                }

                @Override
                protected void onLoadMore() {
                }

                @Override
                protected int getDesiredNumberOfTextures() {
                    return 4;
                }
            };

            flipView.setShouldHaveFlipToRefresh(false);

            // FlipEvents is shared by all flip views, so only events from this flip view are kept.
            // A completing flip adds to flipCount, and a finished flip logs the page position.
            FlipEvents.events().filter(new Predicate<FlipEvents.Event>() {
                @Override
                public boolean test(FlipEvents.Event event) {
                    if (event.flipView != flipView) {
                        return false;
                    }
                    FlipEvents.Type eventType = event.type;
                    return eventType == FlipEvents.Type.FLIP_WILL_COMPLETE || eventType == FlipEvents.Type.FLIP_FINISHED;
                }
            }).compose(LifecycleBinder.<FlipEvents.Event>bind(this)).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<FlipEvents.Event>() {
                @Override
                public void accept(FlipEvents.Event event) {
                    FlipEvents.Type eventType = event.type;
                    if (eventType == FlipEvents.Type.FLIP_WILL_COMPLETE) {
                        flipCount++;
                    } else if (eventType == FlipEvents.Type.FLIP_FINISHED) {
                        detailTabLog.info("Number of pages: %d, current index: %d", flipView.getNumberOfPages(), flipView.getCurrentViewIndex());
                    }
                }
            }).subscribe();

            flipView.addPage(detailView, null);
            attachFlipView(flipView);

            // When isBriefingPlus() holds, a related-content briefing page is appended once the
            // flipmag loads.
            if (FlipboardManager.getInstance().isBriefingPlus()) {
                addBriefingPage();
            }

            setContentView(flipView);
            currentDetailView = detailView;
        } else {
            currentDetailView = detailView;
            if (detailView != null) {
                setContentView(detailView.getView());
            }
        }

        // Ads are set up only for an item-backed flipmag. currentPage is taken once here and used
        // by both tasks below.
        if (feedItem != null && flipView != null) {
            final int currentPage = flipView.getCurrentViewIndex();

            // Create the ad manager.
            Observable.empty().compose(LifecycleBinder.bind(this)).observeOn(Schedulers.single()).doOnComplete(new Action() {
                @Override
                public void run() {
                    updatePageAds(currentPage, true);
                }
            }).subscribe();

            // Give the ad manager the current page number on each flip.
            FlipEvents.events().filter(new Predicate<FlipEvents.Event>() {
                @Override
                public boolean test(FlipEvents.Event event) {
                    if (event.flipView != flipView) {
                        return false;
                    }
                    FlipEvents.Type eventType = event.type;
                    return eventType == FlipEvents.Type.FLIPS_IDLE || eventType == FlipEvents.Type.FLIP_WILL_COMPLETE;
                }
            }).compose(LifecycleBinder.<FlipEvents.Event>bind(this)).observeOn(Schedulers.single()).map(new Function<FlipEvents.Event, FlipEvents.Event>() {
                @Override
                public FlipEvents.Event apply(FlipEvents.Event event) {
                    PageContainer pageContainer = event.page;
                    if (pageContainer != null) {
                        View child = pageContainer.getChild();
                        if (child instanceof FlipmagDetailView) {
                            FlipmagDetailView view = (FlipmagDetailView) child;

                            // Creates the manager here if the startup task above has not run yet.
                            if (adManager == null) {
                                updatePageAds(currentPage, false);
                            }

                            if (event.type == FlipEvents.Type.FLIPS_IDLE) {
                                int page = view.getCurrentPage();

                                // For example, with 8 pages, going idle on page 7 sets the flag,
                                // and it stays set after flipping back.
                                reachedLastPage = reachedLastPage || page == view.getPageCount() - 1;

                                if (adManager != null) {
                                    Ad ad = adsByPage.get(page);
                                    adManager.onPageShown(
                                            page,
                                            ad,
                                            0,
                                            ItemResolver.getAdTarget(currentItem),
                                            null
                                    );
                                    pagesSinceLastAd = adManager.getPagesSinceLastAd();
                                }
                            }
                        }
                    }
                    return event;
                }
            }).filter(new Predicate<FlipEvents.Event>() {
                @Override
                public boolean test(FlipEvents.Event event) {
                    return event.type == FlipEvents.Type.FLIPS_IDLE;
                }
            }).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<FlipEvents.Event>() {
                @Override
                public void accept(FlipEvents.Event event) {
                    // On flip idle, try to insert an ad that became available.
                    tryInsertAdPage();
                }
            }).subscribe();
        }

        LaunchTimer.stop();

        ScreenTracker.trackScreen(this, "detail");

        // handle special cases
        String targetAction = extras.getString("extra_target_action");
        if ("extra_target_comment".equals(targetAction)) {
            // post to the UI thread
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    PostLinkHelper.openComments(currentItem, section, DetailActivity.this, navFrom, false);
                }
            });
        } else if ("extra_target_flip".equals(targetAction)) {
            // post to the UI thread
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    PostLinkHelper.openFlipUI(DetailActivity.this, getFlipAnchorView(), section, currentItem, navFrom, null);
                }
            });
        }
    }

    /**
     * Releases the ad manager, reports the view with the page shown at the end (null for single
     * views or an out-of-range index), and loads a blank page into the web view to replace its
     * content.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // notify the ad manager that this activity is going away
        if (adManager != null) {
            adManager.destroy();
        }

        View currentView = null;
        if (flipView != null) {
            int current = flipView.getCurrentViewIndex();
            if (flipView.getNumberOfPages() > current) {
                currentView = flipView.getPageView(current);
            }
        }
        reportItemViewed(currentItem, currentView);

        if (webDetailView != null && webDetailView.getWebView() != null) {
            webDetailView.getWebView().loadUrl("about:blank");
        }
    }

    /**
     * Registers a section observer, starts a fetch and returns a loading page at once. When an
     * update ends, the observer looks up currentItemId. If it is found, an album opens in its own
     * screen and this one finishes; any other item gets its detail view built and shown on the
     * main thread. If it is not found, the section is refreshed again after 50ms, or a no-content
     * view is shown.
     */
    private Page createSectionDetailView() {
        section.addObserver(new Observer<Section, Section.Message, Object>() {
            // Counts END_UPDATE notifications for this one observer. The same instance is added
            // again on each retry, so the count covers all retries.
            int retryCount;

            @Override
            public void onNotify(Section section, Section.Message message, final Object value) {
                switch (message) {
                    case END_UPDATE:
                        retryCount++;
                        // Removed first so later refreshes do not reach it. It is added back below
                        // only when retrying.
                        DetailActivity.this.section.removeObserver(this);
                        DetailActivity.this.fetchNewSection = false;

                        if (DetailActivity.this.section.hasItems()) {
                            DetailActivity.this.feedItem = DetailActivity.this.section.findItemById(currentItemId);
                            DetailActivity.this.feedItem = ItemResolver.resolve(feedItem);

                            if (feedItem != null) {
                                DetailActivity.this.currentItem = feedItem;

                                // A finishing activity gets no new views. The posted task checks
                                // again because the activity may finish before it runs.
                                if (DetailActivity.this.isFinishing()) {
                                    return;
                                }

                                flipboardManager.postOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!DetailActivity.this.isFinishing()) {
                                            if (feedItem.isAlbum()) {
                                                PostLinkHelper.openAlbum(feedItem, DetailActivity.this, navFrom);
                                                finish();
                                            } else {
                                                Page detailView = createDetailView(feedItem);
                                                // applyOrientation reads isFlipmag, which
                                                // createDetailView just set, so it must run after
                                                // that call.
                                                applyOrientation();
                                                showDetailView(detailView);
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            Log2.main.warning("Section has no items in detailview");
                        }
                        if (DetailActivity.this.feedItem == null) {
                            // retryCount is raised before this check, so refreshes run for counts
                            // 1 through 39. The 40th END_UPDATE without the item gives up and
                            // shows no content, as does an empty section or one at EOF.
                            if (DetailActivity.this.section.hasItems() && retryCount < 40 && !DetailActivity.this.section.isEOF()) {
                                fetchNewSection = true;
                                DetailActivity.this.section.addObserver(this);
                                flipboardManager.postDelayed(50L, new Runnable() {
                                    @Override
                                    public void run() {
                                        SectionFetcher.refresh(DetailActivity.this.section);
                                    }
                                });
                            } else {
                                Log2.main.warning("DetailView is null after section load, showing no-content view instead");
                                if (isFinishing()) {
                                    break;
                                }
                                flipboardManager.postOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (sectionView != null) {
                                            sectionView.showNoContent();
                                        }
                                    }
                                });
                            }
                        }
                        break;
                    // Only a Boolean true value switches the view to loading. A false value or any
                    // other value is ignored.
                    case IN_PROGRESS:
                        flipboardManager.postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                boolean inProgress = Boolean.TRUE.equals(value);
                                if (sectionView != null && inProgress) {
                                    sectionView.showLoading();
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        });
        // The observer is added before the fetch starts, so an update that ends during the fetch
        // still reaches it.
        SectionFetcher.fetch(section, false);
        // The observer's posted tasks null-check sectionView because it is only assigned here,
        // after the fetch has begun.
        sectionView = new LoadingSectionView(this, section, navFrom, false);
        sectionView.showLoading();
        return new ViewPage(sectionView);
    }


    LoadingSectionView sectionView;


    public void onServiceLogoClicked(String service) {
    }


    /**
     * Closes the same way as a widget-opened screen, through closeDetail.
     */
    public void onCloseCornerPressed(View view) {
        closeDetail();
    }

    /**
     * Does nothing when the viewer or media is disabled, or when the tapped view's tag is not a
     * FeedItem. Images open the image screen with request code 101, and videos go to
     * VideoLauncher.
     */
    public void onDetailImageClicked(View view) {
        if (FlipboardManager.getInstance().isViewerDisabled() || FlipboardManager.getInstance().isMediaDisabled()) {
            return;
        }
        if (view.getTag() instanceof FeedItem) {
            FeedItem imageItem = (FeedItem) view.getTag();
            if (imageItem.isImage()) {
                Intent intent = IntentBuilder.buildImageIntent(this, imageItem.getId(), section.getRemoteId(), true, "detail");
                startActivityForResult(intent, 101);
            } else if (imageItem.isVideo()) {
                VideoLauncher.open(this, section.getRemoteId(), null, imageItem, null, "detail", false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Adds the time since the last resume to the running total that reportItemViewed sends.
        timeSpentMillis += SystemClock.elapsedRealtime() - resumedAtMillis;
        // With metering in play, a roadblock left as the current flip page finishes the activity
        // when it is paused.
        if (flipView != null && flipView.getNumberOfPages() > 0 && (isMeteringRequired || showRoadblock)) {
            View blockedPageView = flipView.getPageView(flipView.getCurrentViewIndex());
            if (blockedPageView instanceof RoadBlock) {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the foreground timer and, on the single-thread scheduler, updates ads for the
        // current page (0 without a flip view). The existing manager is kept.
        resumedAtMillis = SystemClock.elapsedRealtime();
        final int pageIndex = flipView != null ? flipView.getCurrentViewIndex() : 0;
        Observable.empty().compose(LifecycleBinder.bind(this)).observeOn(Schedulers.single()).doOnComplete(new Action() {
            @Override
            public void run() {
                updatePageAds(pageIndex, false);
            }
        }).subscribe();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The id is saved only in flip view mode. The full JSON is saved whenever there is an
        // item, so onCreate can rebuild it if the section loses it.
        if (flipView != null && currentItem != null && currentItem.getId() != null) {
            bundle.putString("extra_current_item", currentItem.getId());
        }
        if (currentItem != null) {
            bundle.putString("state_item_json", JsonSerializer.toJson(currentItem));
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // ignore flipmag:// links opened from a detail view
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)
                && intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_BROWSABLE)
                && intent.getDataString() != null && intent.getDataString().contains("flipmag://")) {
            return;
        } else {
            super.startActivity(intent);
        }
    }

    private boolean showRoadblock;

    @Override
    protected String getArticleUrl() {
        // prefer the article's own URL when the item has one
        if (currentItem != null && currentItem.getArticle() != null && currentItem.getArticle().url != null) {
            return currentItem.getArticle().url;
        }

        return super.getArticleUrl();
    }

    private boolean isMeteringRequired;

    /**
     * The image extra wins. It turns off page swipes, keeps imageUrl for the save-image menu, and
     * a single tap closes with a fade. Otherwise HTML content is loaded if given, then a URL, with
     * wide viewport on by default. If neither key is present the ViewPage wraps a null layout, so
     * onCreate only calls this when one of them is set.
     */
    private Page createDetailViewFromExtras(Bundle extras) {
        FrameLayout detailLayout = null;

        if (extras.containsKey("detail_image_url")) {
            allowsPageSwipe = false;
            imageUrl = extras.getString("detail_image_url");
            ImageDetailView imageView = new ImageDetailView(DetailActivity.this, imageUrl, null);
            imageView.setOnSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                @Override
                public void onSingleTapConfirmed() {
                    finish();
                }
            });
            fadeOutOnFinish = true;
            detailLayout = imageView;
        } else {
            if (extras.containsKey("flipmag_show_html")) {
                webDetailView = new WebDetailView(this, createToolbarListener(this));
                detailLayout = webDetailView;
                webDetailView.loadHtml(extras.getString("flipmag_show_html"));
            } else if (extras.containsKey("detail_open_url")) {
                webDetailView = new WebDetailView(this, createToolbarListener(this));
                detailLayout = webDetailView;
                webDetailView.loadUrl(extras.getString("detail_open_url"), extras.getBoolean("use_wide_viewport", true));
            }
        }

        return new ViewPage(detailLayout);
    }

    /**
     * Called when a section fetch delivers the item. A flipmag gets a new flip view that only
     * counts completed flips, with errors ignored; ads and the briefing page are not set up here.
     * Anything else becomes the content view directly.
     */
    void showDetailView(Page detailView) {
        if (detailView instanceof FlipmagDetailView) {
            flipView = new PagedFlipView(this, FlipDirection.Companion.getDefault()) {
                @Override
                protected int getCancelDistance() {
                    return defaultCancelDistance;
                }

                @Override
                protected boolean isLoadMoreEnabled() {
                    return false;
                }

                @Override
                protected void onLoadMore() {
                }

                @Override
                protected int getDesiredNumberOfTextures() {
                    return 4;
                }
            };

            FlipEvents.events().filter(new Predicate<FlipEvents.Event>() {
                @Override
                public boolean test(FlipEvents.Event event) {
                    return event.flipView == flipView && event.type == FlipEvents.Type.FLIP_WILL_COMPLETE;
                }
            }).compose(LifecycleBinder.<FlipEvents.Event>bind(this)).doOnNext(new Consumer<FlipEvents.Event>() {
                @Override
                public void accept(FlipEvents.Event event) {
                    flipCount++;
                }
            }).subscribe(new LoggingObserver<FlipEvents.Event>() {
                @Override
                public void onError(Throwable throwable) {
                    // errors are ignored
                }
            });

            flipView.setShouldHaveFlipToRefresh(false);
            flipView.addPage(detailView, null);
            attachFlipView(flipView);
            setContentView(flipView);
        } else {
            setContentView(detailView.getView());
        }
    }

    private void markItemAsRead(final View sender, FeedItem detailFeedItem, Section section) {
        // Only items that can be read and are not yet read are marked.
        if (detailFeedItem != null && detailFeedItem.getCanRead() && !detailFeedItem.isRead()) {
            FlipboardManager.getInstance().markItemRead(section, detailFeedItem);
            FlipboardManager.getInstance().markItemRead(section, null);
        }
    }

    /**
     * Sends the view event and resets the per-view counters, so a second call starts from zero.
     * The page count is nonzero only for flipmag views. Times below zero or above 12 hours are
     * reported as errors and sent as 0; for example, 13 hours becomes 0.
     */
    private void reportItemViewed(FeedItem item, View view) {
        if (item != null) {
            int pageCount = 0;
            if (view instanceof FlipmagDetailView) {
                pageCount = ((FlipmagDetailView) view).getPageCount();
            }
            // guard against a few very long times reported to analytics
            long timeSpent = timeSpentMillis;
            if (timeSpent > 12 * DateUtils.HOUR_IN_MILLIS || timeSpent < 0) {
                ErrorReporter.report(new IllegalStateException("time_spent on item_viewed event is too high/low to be accurate"), "time_spent=" + timeSpent);
                timeSpent = 0L;
            }
            UsageTracker.trackItemViewed(item, section, reachedLastPage, flipCount, pageCount, timeSpent, navFrom, null);
            reachedLastPage = false;
            flipCount = 1;
            timeSpentMillis = 0;
            resumedAtMillis = SystemClock.elapsedRealtime();
        }
    }


    @Override
    public String getContentType() {
        return "item";
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On tablets in flip view mode two-finger gestures scale the detail pane. The pane follows
        // distance divided by the start distance, capped at 1: a 400px start pinched to 200px
        // gives 0.5. On lifting, the screen closes if the last distance is at most 110% of the
        // start (440px here) and only two fingers were used; otherwise the start is cleared.
        if (FlipboardManager.getInstance().isTabletLayout() && !isSingleView) {
            // pinch in to close the detail view; the detail pane is the first child of the content container
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                maxPointerCount = event.getPointerCount();
            } else {
                maxPointerCount = Math.max(event.getPointerCount(), maxPointerCount);
            }
            int action = event.getAction();
            if (event.getPointerCount() == 2) {
                float x = Math.abs(event.getX(0) - event.getX(1));
                float y = Math.abs(event.getY(0) - event.getY(1));
                double distance = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));

                // The detail pane is taken as the first child of the root view. With no root or no
                // children the event is not handled.
                ViewGroup contentContainer = (ViewGroup) getRootView();
                if (contentContainer == null || contentContainer.getChildCount() == 0) {
                    return false;
                }

                View detailPane = contentContainer.getChildAt(0);
                // No scaling happens until a second pointer going down has set the start distance.
                if (pinchStartDistance > 0) {
                    float scale = (float) (distance / pinchStartDistance);
                    scale = Math.min(1.0f, scale);

                    detailPane.setScaleX(scale);
                    detailPane.setScaleY(scale);
                }
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_2_DOWN) {
                    pinchStartDistance = distance;
                }
                if (action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
                    if (pinchStartDistance > 0 && (distance <= (pinchStartDistance * 1.1)) && maxPointerCount == 2) {
                        if (canNavigate) {
                            fadeOutOnFinish = true;
                            finish();
                        } else {
                            closeDetail();
                        }
                        return true;
                    } else {
                        pinchStartDistance = 0;
                    }
                }
            }
        } else if (webDetailView != null) {
            // Handle horizontal scroll mode (only for text detail views).
            allowsPageSwipe = !(webDetailView.getWebView() != null && webDetailView.getWebView().getScrollX() != 0
                    && event.getPointerCount() <= 1);
        }
        // Swipe dismissal sees every event before normal dispatch.
        handleSwipeDismiss(event);
        // An IllegalArgumentException from normal dispatch is logged, and the event counts as
        // unhandled.
        try {
            return super.dispatchTouchEvent(event);
        } catch (IllegalArgumentException e) {
            Log2.main.error(e);
        }
        return false;
    }

    /**
     * Only for flipmags opened from a briefing. ACTION_DOWN records the Y position. On the first
     * page, dragging down more than swipeDownThreshold exits to the bottom. On the last page,
     * dragging up more than swipeUpThreshold exits to the top. Any event after the down, moves
     * included, is checked.
     */
    private void handleSwipeDismiss(MotionEvent event) {
        if (!openedFromBriefing || !isFlipmag) {
            return;
        }

        if (currentDetailView instanceof FlipmagDetailView) {
            FlipmagDetailView flipmagView = (FlipmagDetailView) currentDetailView;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchDownY = event.getY();
            } else if (flipmagView.getCurrentPage() == 0 && event.getY() - touchDownY > swipeDownThreshold) {
                exitWithTransition(true);
            } else if (flipmagView.getCurrentPage() == flipmagView.getPageCount() - 1 && touchDownY - event.getY() > swipeUpThreshold) {
                exitWithTransition(false);
            }
        }
    }

    /**
     * True when the detail is shown without a flip view: roadblocks, extras-based views, the
     * loading view and non-flipmag items.
     */
    private boolean isSingleView;
    /**
     * Finger distance when the second pointer went down. 0 means no pinch is under way.
     */
    private double pinchStartDistance;
    /**
     * Page chosen in onCreate. Back handling and swipe dismissal check its type.
     */
    private Page currentDetailView;

    /**
     * Trackball events are consumed and ignored.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        return true;
    }

    /**
     * Posts the section's usage time, returns pagesSinceLastAd with result code 3, then finishes
     * with a fade if fadeOutOnFinish is set.
     */
    @Override
    public void finish() {
        Intent resultIntent = new Intent();
        if (section != null) {
            long totalMillis = activeTime;
            if (lastActivityTime > 0) {
                // For example, activeTime 5000 with the last activity 2000ms ago gives 7000ms.
                totalMillis += System.currentTimeMillis() - lastActivityTime;
            }
            SectionEvents.bus.post(new SectionUsageTimeEvent(section.getRemoteId(), totalMillis));
        }

        resultIntent.putExtra("pages_since_last_ad", pagesSinceLastAd);
        setResult(3, resultIntent);
        super.finish();

        if (fadeOutOnFinish) {
            overridePendingTransition(0, R.anim.fade_out);
        }
    }

    @Override
    public void onBackPressed() {
        // A web view's own history is used first: single view web pages and the flip view's
        // current web page go back instead of closing.
        if (isSingleView && currentDetailView != null && currentDetailView.getView() instanceof WebDetailView) {
            if (((WebDetailView) currentDetailView.getView()).goBack()) {
                return;
            }
        } else if (getCurrentPageView() instanceof WebDetailView && ((WebDetailView) getCurrentPageView()).goBack()) {
            return;
        }

        // pop the back stack if the user is on top of a sub-fragment
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
            int fragmentId = backStackEntry.getId();
            Fragment fragment = getSupportFragmentManager().findFragmentById(fragmentId);
            if (fragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
                getSupportFragmentManager().popBackStack();
                return;
            }
        }
        super.onBackPressed();
    }

    private View getCurrentPageView() {
        View pageView = null;
        // Null without a flip view or when the current index is past the last page.
        if (flipView != null && flipView.getCurrentViewIndex() < flipView.getNumberOfPages()) {
            pageView = flipView.getPageView(flipView.getCurrentViewIndex());
        }
        return pageView;
    }

    /**
     * Runs on the main thread after an ad arrives or flips go idle, so it expects flipView and
     * adManager to exist. It returns while any flip is running; the next idle event calls it
     * again. Only a flipmag current page can take ad pages.
     */
    void tryInsertAdPage() {
        TraceLog.log("tryInsertAdPage");
        if (flipView.getRunningFlips() != 0) {
            return;
        }
        View currentPage = flipView.getCurrentView().getChild();
        if (currentPage instanceof FlipmagDetailView) {
            final FlipmagDetailView flipmagView = (FlipmagDetailView) currentPage;
            // Try to insert any new ads that might be available
            int currentPageIndex = flipmagView.getCurrentPage();
            final AdManager.AdHolder adResponse = adManager.getNextAd(
                    currentPageIndex,
                    null,
                    ItemResolver.getAdTarget(currentItem)
            );
            // An image ad is downloaded before it is placed at its page. With a briefing page
            // present, only indexes inside the flipmag's pages are used. Without an image URL, the
            // empty observable completes at once and the ad is inserted without a download.
            if (adResponse != null) {
                final int index = adResponse.ad.getPage();
                if (adResponse.image != null) { // an image ad is downloaded before insertion
                    int count = flipmagView.getPageCount();
                    if (!hasBriefingPage || index < count) {
                        String adImageUrl = adResponse.image.url;
                        final Observable<ValueHolder<Pair<byte[], String>>> imageDownload = adImageUrl != null ? Downloader.download(adImageUrl).observeOn(AndroidSchedulers.mainThread()).compose(LifecycleBinder.<ValueHolder<Pair<byte[], String>>>bind(this)).doOnNext(new Consumer<ValueHolder<Pair<byte[], String>>>() {
                            @Override
                            public void accept(ValueHolder<Pair<byte[], String>> pairValueHolder) {
                                // A missing download value is turned into an error, so onError
                                // marks the ad as failed and it is not inserted.
                                if (pairValueHolder.getValue() == null) {
                                    throw new RuntimeException("unsuccessful download of ad");
                                }
                            }
                        }) : Observable.<ValueHolder<Pair<byte[], String>>>empty();

                        imageDownload
                                .subscribe(new LoggingObserver<ValueHolder<Pair<byte[], String>>>() {
                                    @Override
                                    public void onComplete() {
                                        adsByPage.put(index, adResponse.ad);
                                        AdItemView adItemView = (AdItemView) View.inflate(DetailActivity.this, R.layout.item_ad, null);
                                        adItemView.bindAd(section, adResponse);
                                        adItemView.setVideoInfo(adResponse.ad);
                                        adItemView.bindItem(section, currentItem);
                                        flipmagView.insertPage(index, adItemView);
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        AdManager.log.error(throwable);
                                        // mark this ad as failed
                                        adManager.markAdFailed(index, true, null);
                                    }
                                });
                    }
                } else {
                    // Without an image, only full-bleed MRAID ads are inserted.
                    FeedItem adItem = adResponse.ad.item;
                    if (adItem != null && adResponse.view != null && adItem.isMraidFullBleed()) {
                        adsByPage.put(index, adResponse.ad);
                        View mraidAd = adResponse.view;
                        flipmagView.insertPage(index, mraidAd);
                    }
                }
            } else {
                // With no ad from getNextAd, a pending intro video ad is tried. Target = max(last
                // ad page + min_pages_before_shown, current + 1), and it is placed only if that is
                // exactly the next page and inside the page count. Last ad on 3, minimum 4,
                // current 5 gives max(7, 6) = 7, so it waits; from page 6 it goes on 7. After
                // placement introAd is cleared, so it is placed once.
                Ad introAd = adManager.introAd;
                if (introAd != null) {
                    int lastAdPage = 0;
                    if (adsByPage.size() > 0) {
                        lastAdPage = adsByPage.keyAt(adsByPage.size() - 1);
                    }
                    // the intro ad goes after the last ad page, but not before the next page
                    int pageIndex = flipmagView.getCurrentPage() + 1;
                    int indexTarget = Math.max(lastAdPage + introAd.min_pages_before_shown, pageIndex);
                    if (indexTarget < flipmagView.getPageCount() && indexTarget <= pageIndex) {
                        FeedItem item = introAd.item;
                        if (item != null && item.isVideoAd()) {
                            adsByPage.put(indexTarget, introAd);
                            VideoAdItemView videoAdItemView = (VideoAdItemView) LayoutInflater.from(this).inflate(R.layout.item_video_ad, flipmagView, false);
                            videoAdItemView.bindItem(section, introAd.item);
                            flipmagView.insertPage(indexTarget, videoAdItemView);
                            adManager.introAd = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * For subscribe, a configured subscribe web link is tried first through the URL handler. If
     * nothing handles it (or for sign-in), the login screen opens with the service, nav source and
     * subscribe flag, the exit path is recorded on the metered view, and this screen finishes.
     */
    void launchServiceLogin(MeteredView view, String service, boolean isSubscribe) {
        final String navFrom = view.getViewType().toString();
        boolean consumed = false;

        if (isSubscribe) {
            ConfigService configService = FlipboardManager.getInstance().getConfigService(service);
            if (configService != null && !TextUtils.isEmpty(configService.subscribeWebLink)) {
                final Uri uri = Uri.parse(configService.subscribeWebLink);
                consumed = FlipboardUrlHandler.handle(this, uri, navFrom, null);
            }
        }

        if (!consumed) {
            Intent intent = new Intent(this, ServiceLoginActivity.class);
            intent.putExtra("service", service);
            intent.putExtra("extra_nav_from", navFrom);
            if (isSubscribe) {
                intent.putExtra("subscribe", true);
                view.setExitPath(MeteringHelper.ExitPath.subscribe);
            } else {
                view.setExitPath(MeteringHelper.ExitPath.signIn);
            }
            intent.putExtra("extra_usage_login_opened_from", navFrom);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Set by addBriefingPage once a briefing page is appended. tryInsertAdPage then limits image
     * ads to the flipmag's own pages.
     */
    boolean hasBriefingPage;
    /**
     * Set only for image-extra views. configureToolbar uses it to offer saving the image.
     */
    String imageUrl;

    /**
     * Ad manager for the current item.
     */
    AdManager adManager;

    /**
     * For tool bar configuration
     *
     * @param view     View that the detail view uses
     * @param feedItem FeedItem in the current page
     * @param activity DetailActivity
     */
    public static void configureToolbar(View view, FeedItem feedItem, final DetailActivity activity) {
        if (feedItem != null && feedItem.getId() != null && view.findViewById(R.id.social_bar) != null) {
            SocialBarTablet socialBar = view.findViewById(R.id.social_bar);
            socialBar.setVisibility(View.VISIBLE);
            // an album in the section is shown instead of the item itself
            FeedItem sectionItem = activity.section.findItemById(feedItem.getId());
            boolean openedFromBriefing = activity.getIntent().getBooleanExtra("opened_from_briefing", false);
            FeedItem newItem;
            if (sectionItem != null && sectionItem.isAlbum()) {
                newItem = sectionItem;
            } else {
                newItem = feedItem;
            }
            socialBar.setItem(newItem, activity.section, !openedFromBriefing && !activity.showNavFrom);
            if (activity.launchedBySStream && activity.originSection != null) {
                socialBar.setOriginSection(activity.originSection, activity.navFrom, activity.flipboardButtonTitle);
            }
        } else if (view.findViewById(R.id.toolbar) != null) {
            FLToolbar toolbar = view.findViewById(R.id.toolbar);
            Menu menu = toolbar.getMenu();
            if (activity.feedItem != null) {
                configureToolbarItems(toolbar, activity);
            } else if (activity.imageUrl != null) {
                // Saving goes through a synthetic item whose image and source URL are the
                // displayed image URL, because an image opened from extras has no feed item.
                menu.add(0, FLToolbar.SAVE_IMAGE_MENU_ID, 0, R.string.save_image_to_device);
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == FLToolbar.SAVE_IMAGE_MENU_ID) {
                            FeedItem syntheticItem = new FeedItem("synthetic-client-unknown-item-type");
                            syntheticItem.setImage(new Image(null, null, null, activity.imageUrl, null, null, 0, 0, null, null, null, true));
                            syntheticItem.setSourceURL(activity.imageUrl);
                            ImageSaver.save(activity, syntheticItem, activity.section);
                            return true;
                        }
                        return false;
                    }
                });
            }
            String navFrom = activity.showNavFrom ? activity.navFrom : null;
            toolbar.setupNavigation(true, !activity.canNavigate, navFrom);
            if (activity.launchedBySStream && activity.originSection != null) {
                toolbar.setOriginSection(activity.originSection, activity.navFrom, activity.flipboardButtonTitle);
            }
        }
    }

    /**
     * Adds the item actions to the toolbar.
     *
     * @param toolbar  the toolbar that the items need to be added to
     * @param activity the activity with the feed item about the post
     * @return always true
     */
    private static boolean configureToolbarItems(FLToolbar toolbar, final DetailActivity activity) {
        if (activity.feedItem != null) {
            final ItemFromServer primaryItem = activity.feedItem.getPrimaryItem();
            boolean openedFromBriefing = activity.getIntent().getBooleanExtra("opened_from_briefing", false);
            toolbar.setupItemActions(activity.section, activity.feedItem, true, primaryItem.getCanReply(), activity.feedItem, "detail", !openedFromBriefing && !activity.showNavFrom);
        }

        toolbar.updateMenu();
        return true;
    }

    /**
     * Returns null for a null item. A flipmag is built when the item has a source magazine URL and
     * metering grants some access. Otherwise images, videos, AMP pages and plain web pages are
     * wrapped in ViewPage. Side effects: isFlipmag, allowsPageSwipe, fadeOutOnFinish and
     * webDetailView are set by the branch taken.
     */
    Page createDetailView(FeedItem feedItem) {
        if (feedItem == null) {
            return null;
        }

        MeteringHelper.AccessState meterState = MeteringHelper.getAccessState(this, feedItem);

        Page detailView;
        if (feedItem.getSourceMagazineURL() != null && meterState != MeteringHelper.AccessState.NONE) {
            // Handle flipmags
            String sectionId = section != null ? section.getPartnerId() : null;
            detailView = new FlipmagDetailView(this, feedItem, sectionId);
            isFlipmag = true;
        } else if (feedItem.isImage()) {
            allowsPageSwipe = false;
            ImageDetailView detailImageViewer = new ImageDetailView(DetailActivity.this, section, feedItem);
            detailImageViewer.setOnSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                @Override
                public void onSingleTapConfirmed() {
                    finish();
                }
            });
            detailView = new ViewPage(detailImageViewer);
            fadeOutOnFinish = true;
        } else if (feedItem.isVideo()) {
            VideoDetailView detail = (VideoDetailView) View.inflate(DetailActivity.this, R.layout.detail_item_video, null);
            detail.setItem(feedItem);
            detailView = new ViewPage(detail);
        } else if (feedItem.isAMP()) {
            // AMP articles use the web detail view as well
            webDetailView = new WebDetailView(this, feedItem, createToolbarListener(this));
            detailView = new ViewPage(webDetailView);
        } else {
            // Create a plain old web detail view (text-only)
            webDetailView = new WebDetailView(this, feedItem, createToolbarListener(this));
            detailView = new ViewPage(webDetailView);
        }

        // Need to set up a listener so we can close the activity when scrolling on top of a briefing page.
        if (openedFromBriefing && webDetailView != null) {
            webDetailView.getWebView().scrollListener = new FLWebView.ScrollListener() {
                private int blankScreenCounter = 0;

                @Override
                public void onScroll(int scrollX, int scrollY, boolean scrolled, boolean atEdge) {
                    if (atEdge) {
                        blankScreenCounter++;
                        // Five scroll callbacks at an edge in a row close the activity, and any
                        // other scroll resets the count. At scrollY == 0 it exits to the bottom,
                        // otherwise to the top.
                        if (blankScreenCounter >= 5) {
                            exitWithTransition(scrollY == 0);
                        }
                    } else {
                        blankScreenCounter = 0;
                    }
                }
            };
        }
        return detailView;
    }

    /**
     * Pages viewed since the last ad. It comes from the intent extra, is updated from the ad
     * manager after each shown page, and is returned by finish().
     */
    int pagesSinceLastAd;

    /**
     * @param position  the position in the flipboard that the ads are currently at
     * @param recreateManager true to recreate an existing ad manager
     */
    void updatePageAds(int position, boolean recreateManager) {
        if (currentItem != null && flipView != null) {
            boolean createdManager = false;
            if (adManager != null) {
                if (recreateManager) {
                    synchronized (adLock) {
                        adManager.destroy();
                        adManager = AdManager.create(section.getRemoteId(), currentItem, viewSizeProvider, adCallback);
                        createdManager = true;
                    }
                }
            } else {
                synchronized (adLock) {
                    if (adManager == null) {
                        adManager =
                                AdManager.create(
                                        section.getRemoteId(),
                                        currentItem,
                                        viewSizeProvider,
                                        adCallback);
                        createdManager = true;
                    }
                }
            }
            if (createdManager) {
                adManager.start(
                        position,
                        pagesSinceLastAd,
                        0,
                        ItemResolver.getAdTarget(currentItem));
            }

            View currentPage = flipView.getCurrentView().getChild();
            if (currentPage instanceof FlipmagDetailView) {
                final FlipmagDetailView flipmagView = (FlipmagDetailView) currentPage;
                int currentPageIndex = flipmagView.getCurrentPage();
                Ad adToDisplay = adsByPage.get(currentPageIndex);
                adManager.onPageShown(
                        currentPageIndex,
                        adToDisplay,
                        0,
                        ItemResolver.getAdTarget(currentItem),
                        null
                );
                pagesSinceLastAd = adManager.getPagesSinceLastAd();
            }
        }
    }

    /**
     * Creates a common toolbar listener for web detail views.
     */
    private PageLoadWebViewClient.ToolbarListener createToolbarListener(final DetailActivity activity) {
        return new PageLoadWebViewClient.ToolbarListener() {
            @Override
            public void onConfigureToolbar() {
                configureToolbar(activity.webDetailView, activity.currentItem, activity);
            }

            @Override
            public void onBindToolbar() {
                ((FLToolbar) activity.findViewById(R.id.toolbar)).bindWebDetailView(
                        activity.webDetailView,
                        section,
                        "detail");
            }
        };
    }
}
