/*
 * Robolectric tests for YouTubePlayerActivity: each test registers a package under the YouTube
 * app's name, launches the activity through start(), and then checks its screen, whether it
 * finishes, its toolbar and its gesture handling. start() is the shared path: it builds the
 * activity from an intent, runs it up to resumed, and drains the main looper. Any work the
 * activity posted during launch has therefore run before a test reads the views. video() makes the
 * usual intent, which carries only the video id extra.
 */
package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.R;

@RunWith(RobolectricTestRunner.class)
public class YouTubePlayerActivityTest {
    @Before
    public void installPlayerService() {
        // Runs before every test, so the package manager already lists this package when the
        // activity is created.
        PackageInfo service = new PackageInfo();
        service.packageName = "com.google.android.youtube";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(service);
    }

    private ActivityController<YouTubePlayerActivity> start(Intent intent) {
        // setup() drives the activity through create, start, postCreate, resume and visible. The
        // looper idle then runs whatever the launch posted to the main thread.
        ActivityController<YouTubePlayerActivity> controller = Robolectric.buildActivity(YouTubePlayerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static Intent video(String id) {
        return new Intent(RuntimeEnvironment.getApplication(), YouTubePlayerActivity.class).putExtra("youtube_video_id", id);
    }

    @Test
    public void loadsTheVideoIdWithoutItsParametersAndPausesWithTheScreen() {
        // The id carries a query-like tail, and the expected text shows that only the part before
        // '?' reaches the screen.
        ActivityController<YouTubePlayerActivity> controller = start(video("abc123?t=42&feature=share"));
        // The first child of video_container is the TextView whose text reflects the player state.
        TextView screen = (TextView) ((ViewGroup) controller.get().findViewById(R.id.video_container)).getChildAt(0);
        assertEquals("\u25B6 abc123", screen.getText().toString());
        assertFalse(controller.get().isFinishing());
        // Running onPause swaps the leading symbol while keeping the same id.
        controller.pause();
        assertEquals("\u2016 abc123", screen.getText().toString());
    }

    @Test
    public void finishesWithoutIdAndItem() {
        // With no extras at all, the activity finishes during launch.
        assertTrue(start(new Intent(RuntimeEnvironment.getApplication(), YouTubePlayerActivity.class)).get().isFinishing());
        YouTubePlayerActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), YouTubePlayerActivity.class)
                .putExtra("flipboard_nav_from", "feed")).get();
        assertTrue(activity.isFinishing());
        // With only the nav-from extra, it still finishes and also sets result code 3.
        assertEquals(3, shadowOf(activity).getResultCode());
    }

    @Test
    public void landscapeFullscreenHidesTheToolbar() {
        ActivityController<YouTubePlayerActivity> controller = start(video("abc123"));
        View toolbar = controller.get().findViewById(R.id.toolbar);
        // Copies the live configuration so that only the orientation differs when it is passed to
        // configurationChange.
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        assertEquals(View.GONE, toolbar.getVisibility());
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(config);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
    }

    @Test
    public void pinchClosesAndSpreadDoesNot() {
        YouTubePlayerActivity activity = start(video("abc123")).get();
        // Two fingers start 160 px apart and lift 400 px apart, which is a spread, so the activity
        // stays open.
        activity.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_2_DOWN, 160));
        activity.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_2_UP, 400));
        assertFalse(activity.isFinishing());
        activity.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_2_DOWN, 160));
        // Starting again at 160 px and lifting at 100 px is a pinch, and that finishes the
        // activity.
        activity.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_2_UP, 100));
        assertTrue(activity.isFinishing());
    }

    /** Two fingers, the second spread apart from the first by (0.6, 0.8) times this distance. */
    private static MotionEvent pinch(int action, float distance) {
        // The first pointer keeps the default id 0, and the second gets id 1 so the two pointers
        // are distinct.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 100;
        at[0].y = 100;
        // 0.6 and 0.8 form a 3-4-5 triangle, so the fingers are exactly distance apart: for 160,
        // the second finger is at (196, 228), 96 px right and 128 px down, sqrt(96² + 128²) = 160.
        at[1].x = 100 + distance * 0.6f;
        at[1].y = 100 + distance * 0.8f;
        // Two pointers, with precision 1 on both axes and zero for meta state, buttons, device,
        // edge flags, source and flags.
        return MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
