package flipboard.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.trello.rxlifecycle2.android.ActivityEvent;

import app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.Log2;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * The app's screens: the manager, a logger, the screen's active time and lifecycle events, and
 * the hooks a screen overrides.
 */
public class BaseActivity extends AppCompatActivity {
    private final BehaviorSubject<ActivityEvent> lifecycle = BehaviorSubject.create();
    protected final FlipboardManager handler = FlipboardManager.getInstance();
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
    private FLToolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log = Log2.create(getLogName());
        isRootActivity = isTaskRoot();
        launchedExternally = Intent.ACTION_VIEW.equals(getIntent().getAction());
        unlockOrientation();
        lifecycle.onNext(ActivityEvent.CREATE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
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
        lastActivityTime = System.currentTimeMillis();
        handler.getCrashInfo().lastEnteredScreen = getUsageName();
        View video = isFinishing() ? null : getVideoContainer();
        if (video != null) {
            video.setKeepScreenOn(true);
        }
        lifecycle.onNext(ActivityEvent.RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.onNext(ActivityEvent.PAUSE);
        isResumed = false;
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
        applyExitTransition();
    }

    /** The lifecycle events, for app.util.rx.LifecycleBinder. */
    public Observable<ActivityEvent> lifecycle() {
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
        return toolbar != null ? toolbar : (FLToolbar) findViewById(R.id.toolbar);
    }

    public void setToolbar(FLToolbar toolbar) {
        this.toolbar = toolbar;
    }
}
