/*
 * Shows the YouTube video of a feed item in a YouTubePlayerSupportFragment placed in the video
 * container, with the item's toolbar actions above it. onCreate takes the video id from the
 * "youtube_video_id" extra, then creates and adds the fragment. The player reports back through
 * onInitializationSuccess or onInitializationFailure. A recoverable failure opens an error dialog
 * whose result returns through onActivityResult, which initializes the fragment again. Player
 * fullscreen changes toggle the toolbar and system fullscreen, a two-finger pinch that does not
 * spread past 110 percent closes the activity, and finish and onDestroy report the time spent and
 * the item's usage.
 */
package flipboard.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import app.R.anim;
import app.R.id;
import app.R.layout;
import app.R.string;
import app.usage.UsageTracker;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionEvents;
import flipboard.gui.section.SectionUsageTimeEvent;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ActivityUtil;
import flipboard.util.Log2;
import flipboard.util.YouTubeHelper;

/**
 * Plays the YouTube video of a feed item in an embedded player fragment.
 */
public class YouTubePlayerActivity extends SectionItemActivity implements YouTubePlayer.OnInitializedListener, YouTubePlayer.OnFullscreenListener {

    private static Log2 log = YouTubeHelper.log;

    @Override
    public View getVideoContainer() {
        return getContentView().findViewById(id.video_container);
    }

    @Override
    protected void applyExitTransition() {
        overridePendingTransition(0, anim.fade_out);
    }

    private YouTubePlayer youTubePlayer;
    private String videoId;
    /**
     * Distance between the first two pointers at the start of a pinch; 0 means no pinch is being
     * tracked.
     */
    private double lastPinchDistance;
    /**
     * Distance between the first two pointers in the latest event that had at least two pointers.
     */
    private double pinchDistance;

    private boolean logUsage;
    private YouTubePlayerSupportFragment playerFragment;
    private Dialog errorDialog;

    private FLToolbar toolbar;

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                  YouTubeInitializationResult result) {
        // Recoverable errors show the library's dialog with request code 1, which onActivityResult
        // matches. A dialog that is already showing is not replaced, so repeated failures do not
        // stack dialogs.
        if (result.isUserRecoverableError()) {
            // Let the user recover through the error dialog
            if (errorDialog == null || !errorDialog.isShowing()) {
                errorDialog = result.getErrorDialog(this, 1);
                errorDialog.show();
            }
        } else {
            // Non-recoverable error: tell the user
            String errorMessage = String.format(getString(string.error_player),
                    result.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        //effectively propagate any touch event over the YouTubePlayer to the activity, so we can pinch to close.
        if (FlipboardManager.getInstance().isPinchToCloseEnabled()) {
            final int action = motionEvent.getAction();
            int pointerCount = motionEvent.getPointerCount();
            if (pointerCount >= 2) {
                // Euclidean distance between pointers 0 and 1; for example, pointers at (0,0) and
                // (30,40) give 50.
                float xDiff = Math.abs(motionEvent.getX(0) - motionEvent.getX(1));
                float yDiff = Math.abs(motionEvent.getY(0) - motionEvent.getY(1));
                pinchDistance = Math.sqrt(Math.pow(xDiff, 2) + Math.pow(yDiff, 2));
            }
            //two fingers down
            if (motionEvent.getPointerCount() == 2 && action == MotionEvent.ACTION_DOWN
                    || action == MotionEvent.ACTION_POINTER_2_DOWN) {
                // The distance when the second finger lands becomes the baseline for the pinch.
                lastPinchDistance = pinchDistance;
            }
            //one of fingers up
            if (action == MotionEvent.ACTION_UP
                    || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
                // Closes when the fingers end no more than 10 percent farther apart than they
                // started. With a baseline of 200, an end distance of 215 (limit 220) finishes the
                // activity, while 250 resets the baseline to 0.
                if (lastPinchDistance > 0 && pinchDistance <= lastPinchDistance * 1.1) {
                    finish();
                    return true;
                } else {
                    lastPinchDistance = 0;
                }
            }
            //ignore multi-finger motions
            if (motionEvent.getPointerCount() > 1) {
                // Events with more than one pointer are not dispatched to the views, so the player
                // never receives a pinch.
                return false;
            }
            try {
                // An IllegalArgumentException from view dispatch is logged, and the event is
                // treated as unhandled instead of crashing.
                return super.dispatchTouchEvent(motionEvent);
            } catch (IllegalArgumentException e) {
                Log2.main.error(e);
                return false;
            }
        }
        // With pinch-to-close disabled, every event is dispatched normally.
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        //update usage time
        long currentVideoUsageTime = activeTime;
        // A lastActivityTime of 0 means the current session is not timed. Otherwise, e.g., 40000 ms
        // accumulated plus a resume 5000 ms ago reports 45000.
        if (lastActivityTime > 0) {
            currentVideoUsageTime += System.currentTimeMillis() - lastActivityTime;
        }
        if (section != null) {
            SectionEvents.bus.post(new SectionUsageTimeEvent(section.getRemoteId(), currentVideoUsageTime));
        }

        // The result code 3 and the empty intent are set on every finish, including the early
        // exits from onCreate.
        setResult(3, intent);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one passed to getErrorDialog, so this is the return from the
        // recovery flow. The stale dialog is closed and forgotten, and the existing fragment is
        // initialized again with this activity as its listener.
        if (requestCode == 1) {
            Log2.main.debug("recovery");
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
            if (playerFragment != null) {
                playerFragment
                        .initialize("YOUR_YOUTUBE_DEVELOPER_KEY", YouTubePlayerActivity.this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("creating YouTubePlayerActivity");
        // With no resolved item and no extras there is nothing to play, so the activity closes
        // before any layout is set.
        if (feedItem == null && getIntent().getExtras() == null) {
            finish();
            return;
        }

        setFullscreen(true);
        setContentView(layout.youtube_player);

        toolbar = findViewById(id.toolbar);
        setupToolbar();

        Bundle extras = getIntent().getExtras();
        // Retrieving the video id we want to play

        if (extras != null && extras.containsKey("youtube_video_id")) {
            videoId = extras.getString("youtube_video_id");
        }

        if (videoId != null) {
            // remove garbage in videoId
            //if there's additional params after video id, remove them
            int paramStartIndex;
            // remove garbage in videoId
            if ((paramStartIndex = videoId.indexOf('?')) >= 0) {
                // Keeps only the part before the first '?'; for example, "abc123?t=10" becomes
                // "abc123".
                videoId = videoId.substring(0, paramStartIndex);
            }
        }

        if (videoId == null && feedItem == null) {
            finish();
            return;
        }

        // Create the player fragment
        if (playerFragment == null) {
            // The fragment is created once per activity instance, and onActivityResult later
            // reuses that same instance.
            playerFragment = YouTubeHelper.createPlayerFragment(this);
        }

        if (extras != null) {
            String navFrom = extras.getString("flipboard_nav_from");
            logUsage = extras.getBoolean("log_usage", false);
            // Log usage immediately if requested
            if (logUsage && this.feedItem != null) {
                // The opened event fires only when the "log_usage" extra is true and an item was
                // resolved; the same flag and condition gate trackItemViewed in onDestroy.
                UsageTracker.trackItemOpened(this.feedItem, section, navFrom, null);
            }
        }

        // Add the player fragment to its container
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The fragment goes into id.video_container, the same view that getVideoContainer returns.
        transaction.add(id.video_container, playerFragment);
        transaction.commit();
    }

    private void setupToolbar() {
        // The toolbar found in onCreate is replaced by getToolbar(). hideToolbar and showToolbar
        // act on whatever is stored here, and a null result skips all setup.
        toolbar = getToolbar();
        if (toolbar == null) {
            return;
        }
        toolbar.setupNavigation(true, !isRootActivity, null);
        Menu toolbarMenu = toolbar.getMenu();
        if (feedItem != null) {
            FeedItem primary = feedItem.getPrimaryItem();
            boolean isBriefing = getIntent().getBooleanExtra("opened_from_briefing", false);
            // Item actions are built only for a resolved feed item. The last argument is false
            // when the item was opened from a briefing or the activity was launched externally.
            toolbar.setupItemActions(section, primary, true, true, feedItem, "detail", !isBriefing && !launchedExternally);
            super.onCreateOptionsMenu(toolbarMenu);
        }
    }

    private void hideToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    private void showToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // The player is released before super.onDestroy and then nulled, so no later code in this
        // class uses the released instance.
        if (youTubePlayer != null) {
            youTubePlayer.release();
            youTubePlayer = null;
        }
        if (logUsage && this.feedItem != null) {
            // Reports the accumulated activeTime as view time, under the same log_usage and
            // feedItem condition as the opened event in onCreate.
            UsageTracker.trackItemViewed(this.feedItem, section, false, 1, 1, activeTime, null, null);
        }
        super.onDestroy();
    }

    // State is intentionally not saved.
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onPause() {
        try {
            // pause is called only on a playing player. An IllegalStateException from the player
            // is logged, and super.onPause still runs.
            if (youTubePlayer != null && youTubePlayer.isPlaying()) {
                youTubePlayer.pause();
            }
        } catch (IllegalStateException e) {
            Log2.main.error(e);
        }
        super.onPause();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                  YouTubePlayer player, boolean restore) {
        youTubePlayer = player;
        youTubePlayer.addFullscreenControlFlag(8);
        youTubePlayer.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE);
        // Registering this activity sends every fullscreen change to onFullscreen, which stores it
        // in the fullscreen field.
        youTubePlayer.setOnFullscreenListener(this);
        youTubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
            @Override
            public void onPlaying() {
            }

            @Override
            public void onBuffering(boolean isBuffering) {
            }

            @Override
            public void onSeekTo(int newPositionMillis) {
            }

            @Override
            public void onPaused() {

            }

            @Override
            public void onStopped() {
                // When playback stops, the system fullscreen state is applied again from the last
                // value onFullscreen received.
                if(fullscreen){
                    ActivityUtil.enterFullscreen(YouTubePlayerActivity.this);
                }
                else{
                    ActivityUtil.exitFullscreen(YouTubePlayerActivity.this);
                }

            }
        });

        // A restored player keeps its own video and position, so the video is loaded only on a
        // fresh initialization; loadVideo also starts playback.
        if (!restore) {
            player.loadVideo(videoId);
        }
    }

    /**
     * Last value passed to onFullscreen(boolean), read by the listener above.
     */
    boolean fullscreen = false;
    @Override
    public void onFullscreen(boolean isFullscreen) {
        fullscreen = isFullscreen;
        // Entering fullscreen hides the toolbar before going fullscreen, and leaving restores the
        // system UI before showing the toolbar again; the toolbar calls are skipped while toolbar
        // is null.
        if(isFullscreen){
            hideToolbar();
            ActivityUtil.enterFullscreen(YouTubePlayerActivity.this);
        }
        else{
            ActivityUtil.exitFullscreen(YouTubePlayerActivity.this);
            showToolbar();
        }
    }

    @Override
    public String getLogName() {
        return "item_youtube";
    }
}
