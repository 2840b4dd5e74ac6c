/*
 * Creates a player fragment and starts its initialization with the app's key before returning it.
 * The caller only adds the fragment to the screen and waits for the listener.
 */
package flipboard.util;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

/**
 * Builds the embedded video player.
 */
public final class YouTubeHelper {
    public static final Log2 log = Log2.create("youtube");
    /** The app's key for the player service (the same key the player screen retries with). */
    private static final String DEVELOPER_KEY = "YOUR_YOUTUBE_DEVELOPER_KEY";

    private YouTubeHelper() {
    }

    /** A player fragment that reports to the listener once it is ready or has failed. */
    public static YouTubePlayerSupportFragment createPlayerFragment(YouTubePlayer.OnInitializedListener listener) {
        YouTubePlayerSupportFragment fragment = new YouTubePlayerSupportFragment();
        // Initialization starts here, before the fragment is attached anywhere.
        fragment.initialize(DEVELOPER_KEY, listener);
        return fragment;
    }
}
