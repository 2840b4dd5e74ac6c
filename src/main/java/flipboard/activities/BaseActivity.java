/*
 * Base for the app's screens. onCreate fills in the logger and the launch flags from the intent,
 * and onPostCreate applies the orientation rule and the action bar choice. Each lifecycle callback
 * pushes its event to a subject that lifecycle() exposes. onResume and onPause time the screen's
 * resumed stretches into activeTime and record the current screen and item in the manager's crash
 * info. Subclasses supply content through hooks such as getSection, getFeedItems and
 * getVideoContainer, whose defaults are empty. dispatchTouchEvent watches every touch for an edge
 * swipe that acts as back, and finish always adds the exit animation.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.trello.rxlifecycle2.android.ActivityEvent;

import java.util.Collections;
import java.util.List;

import app.R;
import flipboard.app.flipview.PagedFlipView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ActivityUtil;
import flipboard.util.Log2;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * The app's screens: the manager, a logger, the screen's active time and lifecycle events, and
 * the hooks a screen overrides.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * A BehaviorSubject replays the latest event to a new subscriber, so a binder that subscribes
     * after onResume still learns that the screen is resumed.
     */
    private final BehaviorSubject<ActivityEvent> lifecycle = BehaviorSubject.create();
    protected final FlipboardManager flipboardManager = FlipboardManager.getInstance();
    /**
     * Tied to the main looper, so it posts to the UI thread whichever thread uses it.
     */
    protected final Handler uiHandler = new Handler(Looper.getMainLooper());
    protected Log2 log;
    /** Cleared in a subclass's onCreate to hide the window's action bar. */
    protected boolean showActionBar = true;
    /** Set between onResume and onPause. */
    protected boolean isResumed;
    /** The screen is the first of its task, so "up" has nowhere in the app to go. */
    protected boolean isRootActivity;
    /** Started by a link from outside the app rather than by one of its screens. */
    protected boolean launchedExternally;
    /** Milliseconds spent resumed in finished stretches; the running stretch began at lastActivityTime (0: none). */
    protected long activeTime;
    protected long lastActivityTime;
    /** The screen may lead on to the app's other screens; cleared for one opened from a widget. */
    protected boolean canNavigate = true;
    /** A swipe from the left edge to the right closes the screen; cleared while a view needs the gesture (zoom, scroll). */
    protected boolean allowsPageSwipe = true;
    /** The toolbar says where the screen was opened from: for a screen started from outside or asked to. */
    protected boolean showNavFrom;
    private GestureDetector pageSwipe;
    private PagedFlipView flipView;
    private FLToolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log = Log2.create(getLogName());
        // Read once at creation; closeDetail relies on it to remove the whole task.
        isRootActivity = isTaskRoot();
        launchedExternally = Intent.ACTION_VIEW.equals(getIntent().getAction());
        // The extra can only add this flag; an external launch always sets it.
        showNavFrom = launchedExternally || getIntent().getBooleanExtra("extra_show_nav_from", false);
        // Sent after the fields above are set, so a subscriber reacting to CREATE finds the logger
        // and flags ready.
        lifecycle.onNext(ActivityEvent.CREATE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate has set its content and showActionBar, which is why
        // both wait until here.
        applyOrientation();
        if (!showActionBar && getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.onNext(ActivityEvent.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // Starts a stretch, which onPause adds to activeTime.
        lastActivityTime = System.currentTimeMillis();
        flipboardManager.getCrashInfo().lastEnteredScreen = getUsageName();
        List<FeedItem> items = getFeedItems();
        // Only a non-empty list with a non-null first item becomes the manager's current item, and
        // the article url comes from the same first item.
        if (!items.isEmpty() && items.get(0) != null) {
            flipboardManager.setCurrentItem(getSection(), items.get(0));
            flipboardManager.getCrashInfo().lastItemSourceUrl = getArticleUrl();
        }
        // A finishing screen does not keep the display on, even if it still has a video view.
        View video = isFinishing() ? null : getVideoContainer();
        if (video != null) {
            video.setKeepScreenOn(true);
        }
        lifecycle.onNext(ActivityEvent.RESUME);
    }

    @Override
    protected void onPause() {
        // PAUSE is sent before super.onPause, as STOP and DESTROY are sent before theirs, so
        // subscribers hear of each step before the framework carries it out.
        lifecycle.onNext(ActivityEvent.PAUSE);
        isResumed = false;
        // lastActivityTime is 0 when no stretch is running, so a second onPause without an
        // onResume adds nothing. Example: resumed at 10000 and paused at 13500, the stretch adds
        // 3500 ms.
        if (lastActivityTime > 0) {
            activeTime += System.currentTimeMillis() - lastActivityTime;
            lastActivityTime = 0;
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.onNext(ActivityEvent.STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.onNext(ActivityEvent.DESTROY);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish, so the fade-in and slide-out-right pair replaces the
        // transition that finish set up.
        applyExitTransition();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector is built on first use and then reused; while allowsPageSwipe is off,
        // touches skip it entirely.
        if (allowsPageSwipe) {
            if (pageSwipe == null) {
                pageSwipe = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                        // A back swipe must start in the left tenth of the window and travel right
                        // more than twice as far as it moves vertically. It must also fling
                        // rightwards and, if a flip view is attached, happen on its first page.
                        // Example: on a 1080px window the down point must be left of 108px, and a
                        // 300px move right must drift less than 150px vertically.
                        if (down != null && down.getX() < getWindow().getDecorView().getWidth() / 10f
                                && up.getX() - down.getX() > 2 * Math.abs(up.getY() - down.getY()) && velocityX > 0 && (flipView == null || flipView.getCurrentViewIndex() == 0)) {
                            onBackPressed();
                            return true;
                        }
                        return false;
                    }
                });
            }
            pageSwipe.onTouchEvent(event);
        }
        // The detector only observes, so the event always goes on to the views, even after a swipe
        // has triggered back.
        return super.dispatchTouchEvent(event);
    }

    /** The lifecycle events, for app.util.rx.LifecycleBinder. */
    public Observable<ActivityEvent> lifecycle() {
        // hide() returns the subject as a plain Observable, so callers can't push events into it.
        return lifecycle.hide();
    }

    /** The section this screen shows, if any. */
    public Section getSection() {
        return null;
    }

    /** Called at creation; a screen that may rotate freely lets the orientation follow the device. */
    public void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** The screen's orientation rule, applied once its content is set: by default unlockOrientation. */
    protected void applyOrientation() {
        unlockOrientation();
    }

    /** Lays the screen out again after a configuration change it handles itself (size, orientation). */
    protected void updateLayout() {
        // applyOrientation runs again, so the rule a subclass sets still holds after the change.
        applyOrientation();
        View content = getContentView();
        if (content != null) {
            content.requestLayout();
        }
    }

    /** Hides the status and navigation bars (true) or shows them again. */
    public void setImmersiveMode(boolean immersive) {
        if (immersive) {
            ActivityUtil.enterFullscreen(this);
        } else {
            ActivityUtil.exitFullscreen(this);
        }
    }

    /** Closes the screen; one that began its task (opened from outside, e.g. a widget) also removes the task. */
    public void closeDetail() {
        // finish runs first for every screen; a root screen then also calls finishAndRemoveTask,
        // which takes its task off the recent apps list.
        finish();
        if (isRootActivity) {
            finishAndRemoveTask();
        }
    }

    /** The items the screen shows, the current one first. */
    public List<FeedItem> getFeedItems() {
        return Collections.emptyList();
    }

    /** The page of the item shown, if any. */
    protected String getArticleUrl() {
        List<FeedItem> items = getFeedItems();
        // Null when there are no items or the first item is null, the same check onResume makes.
        return items.isEmpty() || items.get(0) == null ? null : items.get(0).getSourceURL();
    }

    /** What the screen shows, for analytics (e.g. "item"), or null. */
    public String getContentType() {
        return null;
    }

    /** The screen's pages: a page swipe closes the screen only from the first, and the flip UI opens from them. */
    public void attachFlipView(PagedFlipView flipView) {
        this.flipView = flipView;
    }

    /** The view the flip UI opens from. */
    public View getFlipAnchorView() {
        // Falls back to the content view when no flip view is attached.
        return flipView != null ? flipView : getContentView();
    }

    protected void applyExitTransition() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
    }

    /** The view holding a playing video, kept lit while the screen is resumed. */
    public View getVideoContainer() {
        return null;
    }

    public String getUsageName() {
        return getClass().getSimpleName();
    }

    public String getLogName() {
        return getUsageName();
    }

    /** The window's content frame. */
    public View getRootView() {
        return findViewById(android.R.id.content);
    }

    /** The view set with setContentView. */
    public View getContentView() {
        // The first child of the content frame, which is null when nothing has been set.
        return ((ViewGroup) getRootView()).getChildAt(0);
    }

    public void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** The toolbar set with setToolbar, else the layout's R.id.toolbar. */
    public FLToolbar getToolbar() {
        // While no toolbar has been set, each call runs findViewById again; the result is null if
        // the layout has no such id.
        return toolbar != null ? toolbar : findViewById(R.id.toolbar);
    }

    public void setToolbar(FLToolbar toolbar) {
        this.toolbar = toolbar;
    }
}
