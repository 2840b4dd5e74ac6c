package com.google.android.youtube.player;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * STAND-IN for the video player API's fragment: once both its view and initialize() exist it hands
 * the listener a player, or a failure when the key is empty or the player service app is not
 * installed. The player plays nothing: its screen shows the loaded video id, marked when paused.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    static final String SERVICE_PACKAGE = "com.google.android.youtube";
    private String developerKey;
    private YouTubePlayer.OnInitializedListener listener;
    private Player player;

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        this.developerKey = developerKey;
        this.listener = listener;
        if (getView() != null) {
            connect();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView screen = new TextView(inflater.getContext());
        screen.setBackgroundColor(Color.BLACK);
        screen.setTextColor(Color.WHITE);
        screen.setGravity(Gravity.CENTER);
        return screen;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        connect();
    }

    private void connect() {
        if (listener == null) {
            return;
        }
        if (developerKey == null || developerKey.isEmpty()) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
            return;
        }
        try {
            // Only whether the package is installed is checked; the real library also fails when
            // the service app is disabled or too old.
            requireContext().getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
            return;
        }
        player = new Player((TextView) getView());
        // wasRestored is always false here, while the real fragment passes true for a player
        // restored from saved state.
        listener.onInitializationSuccess(this, player, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (player != null && (player.flags & YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE) != 0
                && player.fullscreenListener != null) {
            player.fullscreenListener.onFullscreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * This player sends only onPlaying and onPaused; the real one also reports buffering, stops
     * and seeks.
     */
    private static class Player implements YouTubePlayer {
        private final TextView screen;
        int flags;
        OnFullscreenListener fullscreenListener;
        private PlaybackEventListener playbackListener;
        private boolean playing;
        private boolean released;

        Player(TextView screen) {
            this.screen = screen;
        }

        private void checkNotReleased() {
            if (released) {
                throw new IllegalStateException("This player has been released");
            }
        }

        @Override
        public void loadVideo(String videoId) {
            checkNotReleased();
            screen.setText("\u25B6 " + videoId);
            playing = true;
            if (playbackListener != null) {
                playbackListener.onPlaying();
            }
        }

        @Override
        public boolean isPlaying() {
            checkNotReleased();
            return playing;
        }

        @Override
        public void pause() {
            checkNotReleased();
            if (playing) {
                playing = false;
                screen.setText(screen.getText().toString().replace('\u25B6', '\u2016'));
                if (playbackListener != null) {
                    playbackListener.onPaused();
                }
            }
        }

        @Override
        public void release() {
            released = true;
            playing = false;
        }

        @Override
        public void addFullscreenControlFlag(int flag) {
            flags |= flag;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }
    }
}
