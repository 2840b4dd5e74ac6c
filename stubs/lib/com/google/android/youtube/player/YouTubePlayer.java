/*
 * Lacks members of the real player such as play, cueVideo and seekToMillis, so calls to them do
 * not compile against this.
 */
package com.google.android.youtube.player;

/**
 * STAND-IN for the video player API's player (no registry serves the library): the members the
 * app calls. The stand-in player plays nothing; it shows the loaded video's id.
 */
public interface YouTubePlayer {
    /** Goes fullscreen when the device turns to landscape. */
    int FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE = 4;

    /** Something that makes players, e.g. YouTubePlayerSupportFragment. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    void loadVideo(String videoId);

    boolean isPlaying();

    void pause();

    void release();

    void addFullscreenControlFlag(int flag);

    void setOnFullscreenListener(OnFullscreenListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);
}
