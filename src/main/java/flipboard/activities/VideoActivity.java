/*
 * Plays a single video full screen from the URL passed in the launching intent. It overlays a
 * controller and, for VAST ad items, adds a label with a caption and a call to action below the
 * video. onCreate reads the extras, resolves the section and feed item, and builds the views; each
 * onStart calls startVideo, and onPrepared sizes the view, starts playback and resets the
 * usage-report state. Progress, pause, resume, scrub and click events go to BoardUsage and
 * AdTracker, and the firedImpressions flags travel in and out through intent extras. Completion,
 * error, back press, or a pause while playing reports playback usage; finish returns the position,
 * a completion flag and the flags to the caller.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.R;
import app.ads.VastUtils;
import app.ads.VerificationTracker;
import app.cache.TextViews;
import app.usage.UsageTracker;
import app.util.rx.LifecycleBinder;
import flipboard.gui.FLTextView;
import flipboard.gui.VideoControllerView;
import flipboard.gui.VideoPlayerView;
import flipboard.gui.board.BoardUsage;
import flipboard.gui.dialog.LoadingDialog;
import flipboard.gui.section.SectionEvents;
import flipboard.gui.section.SectionUsageTimeEvent;
import flipboard.io.IoEvent;
import flipboard.io.NetworkConnected;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.Vast;
import flipboard.service.AdTracker;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemResolver;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Log2;
import io.reactivex.functions.Consumer;

/**
 * Plays a video from a given url in fullscreen.
 */
public class VideoActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener, MediaPlayer.OnVideoSizeChangedListener {
    private static final Log2 LOG = Log2.create("video");
    /**
     * Position in milliseconds that startVideo seeks to; onCreate sets it from the intent with -1
     * meaning none, and onSaveInstanceState and the call-to-action click overwrite it with the
     * current position.
     */
    private int resumePosition;
    /**
     * Lets onResume skip its never-started check on the first resume only.
     */
    private boolean firstResume = true;
    VideoPlayerView videoView;
    /**
     * Set in onPrepared; finish sends the playback-duration metric only once this is true.
     */
    private boolean playbackPrepared = false;
    /**
     * Five flags handed to BoardUsage.trackProgress on every progress update; onCreate replaces
     * them with the caller's array when one is given, and finish returns them so the state carries
     * between screens.
     */
    private boolean[] firedImpressions = new boolean[5];

    private String sectionId;
    private Section section;
    private String navFrom;
    /**
     * Resolved through the section in onCreate; vast and ad are read from it and stay null when no
     * item is found.
     */
    private FeedItem feedItem;
    private Vast vast = null;
    private Ad ad = null;

    private String articleUrl;
    /**
     * From the log_usage extra; gates the item-opened and item-viewed tracking calls.
     */
    private boolean logUsage;
    /**
     * Becomes true only when startVideo runs to its end without throwing.
     */
    private boolean videoStarted;
    VideoControllerView controllerView;

    /**
     * The URL of the video being played.
     */
    private String videoUrl;

    /**
     * Only the value type_h264 causes reportPlaybackUsage to submit an event.
     */
    private String videoType;
    /**
     * Set in onPrepared and subtracted from the clock to give the reported time_spent.
     */
    private long playbackStartTime;
    /**
     * Guard that keeps reportPlaybackUsage to a single event per prepared playback.
     */
    private boolean reported = false;
    /**
     * -1 means not yet known, and reportPlaybackUsage then derives it from the position; 100 marks
     * completion, and finish reports playback_completed only for that value.
     */
    private int completionPercent = -1;
    /**
     * Duration in milliseconds from onPrepared; while it is 0 the reported percent is 0 instead of
     * a division by zero.
     */
    private int duration = 0;

    /**
     * The width of the video in pixels.
     */
    private int videoWidth;

    /**
     * The height of the video in pixels.
     */
    private int videoHeight;

    /**
     * The same instance is passed to requestAudioFocus in startVideo and to abandonAudioFocus in
     * onPause and onCompletion; it stays null until startVideo reaches its audio step.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;

    /**
     * Shown by each startVideo call and dismissed once the player reports both dimensions as
     * positive.
     */
    private LoadingDialog loadingDialog;
    /**
     * Parcelable from the intent; when null, the metric calls that read it directly are skipped.
     */
    private AdMetricValues impressionValues;
    /**
     * Chooses which orientation enterFullscreen locks to and which one isFullscreen checks for.
     */
    private boolean isPortrait;
    /**
     * Passed along with every tracking call.
     */
    private boolean openedFromBriefing = false;
    /**
     * Exists only for VAST items; updateVastLabelVisibility shows it in portrait and hides it
     * otherwise.
     */
    private View vastLabelView;
    /**
     * Created by startVideo only for ads with vendor verification scripts, and released in finish.
     */
    private VerificationTracker verificationTracker = null;

    @Override
    public void unlockOrientation() {
        // Let the orientation follow the user's setting again
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Compares the display's width and height: 1080 by 1920 gives portrait, 1920 by 1080 gives
     * landscape, and equal sides give square.
     */
    private int getDisplayOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int x = point.x;
        int y = point.y;
        if (x == y) {
            return Configuration.ORIENTATION_SQUARE;
        } else return x < y ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Reports usage before finish so the report still reads the player's current position.
     */
    private void dismiss() {
        log.debug("VideoActivity dismiss");
        reportPlaybackUsage();
        finish();
    }

    void reportPlaybackUsage() {
        // Only h264 playback is reported, and at most once per prepared playback. onPrepared
        // resets the flag and the percent, and onCompletion and onError fix the percent at 100 or
        // 0 beforehand.
        if ("type_h264".equals(videoType) && !reported) {
            reported = true;
            // Elapsed time since onPrepared set playbackStartTime.
            long timeSpent = System.currentTimeMillis() - playbackStartTime;
            if (completionPercent == -1) {
                // Multiplying before dividing keeps the integer percent exact, e.g. position 30000
                // of duration 120000 gives 3000000 / 120000 = 25.
                completionPercent = duration == 0 ? 0 : (videoView.getCurrentPosition() * 100 / duration);
            }
            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.playback, UsageEvent.EventCategory.item);
            event.set(UsageEvent.CommonEventData.section_id, sectionId);
            event.set(UsageEvent.CommonEventData.url, articleUrl);
            event.set(UsageEvent.CommonEventData.nav_from, navFrom);
            event.set(UsageEvent.CommonEventData.success, completionPercent);
            event.set(UsageEvent.CommonEventData.time_spent, timeSpent);
            // Item-specific fields are added only when a feed item was resolved in onCreate.
            if (feedItem != null) {
                event.set(UsageEvent.CommonEventData.server_properties, feedItem.findAdditionalUsage());
                event.set(UsageEvent.CommonEventData.item_partner_id, feedItem.getArticlePartnerID());
            }
            event.submit();
        }
    }

    @Override
    public void finish() {
        // The playback-duration metric uses the player's total watched time and is sent only after
        // onPrepared ran and when impression values were supplied.
        if (playbackPrepared && impressionValues != null) {

            //Sending play back usage
            AdTracker.trackMetricValue(impressionValues.getPlayback_duration(), videoView.getTotalWatchedTime(), null, false, null, openedFromBriefing);
        }
        Intent result = new Intent();
        // activeTime holds the accumulated active time; while lastActivityTime is positive, the
        // span since then is added to give the total up to now, which is posted for the section.
        long activeTimeNow = activeTime;
        if (lastActivityTime > 0) {
            activeTimeNow += System.currentTimeMillis() - lastActivityTime;
        }

        if (section != null) {
            SectionEvents.bus.post(new SectionUsageTimeEvent(section.getRemoteId(), activeTimeNow));
        }
        // vast_seek_to is the same key startVideo reads, so the caller can continue from this
        // position; the completed flag is true only when completionPercent is exactly 100.
        if (videoView != null) {
            result.putExtra("vast_seek_to", videoView.getCurrentPosition());
            result.putExtra("result_data_playback_completed", completionPercent == 100);
        }
        // The tracker is released and cleared here so it does not outlive the screen.
        if (verificationTracker != null) {
            verificationTracker.release();
        }
        verificationTracker = null;
        result.putExtra("video_fired_imp", firedImpressions);
        // The result is set before super.finish so the caller receives it.
        setResult(3, result);
        super.finish();
        // Replaces the default exit animation with a fade-out.
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    protected void onPause() {
        log.debug("VideoActivity onPause");

        // abandon audio focus.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus must be abandoned with the same listener instance that requested it.
        if (audioManager != null && audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        // The pause runs on the main thread, and usage is reported only when the video was
        // actually playing; the reported flag stops a second report from a later dismiss or back
        // press.
        flipboardManager.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        reportPlaybackUsage();
                    }
                }
            }
        });
        super.onPause();
    }

    @Override
    protected void onResume() {
        log.debug("VideoActivity onResume");
        super.onResume();
        // On any resume after the first, a startVideo that threw before finishing leaves
        // videoStarted false, and the screen closes.
        if (!firstResume && !videoStarted) {
            // The video never started, so leave the screen.
            finish();
        }
        firstResume = false;

        // Full-screen window flags are applied again on every resume.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                           WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a loaded video (duration above 0) saves its position; updating resumePosition also
        // makes the next onStart seek back to it.
        if (videoView != null && videoView.getDuration() > 0) {
            // If we were playing something, save where we stopped.
            resumePosition = videoView.getCurrentPosition();
            videoView.pause();
            outState.putInt("vast_resume_position", resumePosition);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        log.debug("VideoActivity onStart");
        super.onStart();
        // Every onStart reloads the URI, so returning to this screen (for example after the
        // call-to-action opened the ad) restarts at resumePosition.
        startVideo(Uri.parse(videoUrl));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (videoUrl != null) {
            // The subscription is bound to this activity's lifecycle through LifecycleBinder; on
            // reconnect, a position of 0 or less means nothing has played yet, so the video is
            // reloaded, otherwise playback simply resumes.
            FlipboardManager.getInstance().getNetworkManager().stateChanges().compose(
                    LifecycleBinder.<IoEvent>bind(this)).subscribe(new Consumer<IoEvent>() {
                @Override
                public void accept(IoEvent status) {
                    if (status instanceof NetworkConnected) {
                        //see if we need to start the video or just resume it
                        if (videoView.getCurrentPosition() <= 0) {
                            startVideo(Uri.parse(videoUrl));
                        }
                        else {
                            videoView.start();
                        }
                    }
                }
            });
        }
    }

    @Override
    public String getUsageName() {
        return "video";
    }

    /**
     * Landscape and square orientations hide the label with GONE, so it takes no space.
     */
    private void updateVastLabelVisibility(int orientation) {
        if (vastLabelView != null) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                vastLabelView.setVisibility(View.VISIBLE);
            }
            else {
                vastLabelView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        log.debug("VideoActivity onPause");

        // The collapse metric is sent only when the item carries video info with metric values.
        if (feedItem != null && feedItem.getVideoInfo() != null && feedItem.getVideoInfo().metric_values != null) {
            AdTracker.trackMetric(feedItem.getVideoInfo().metric_values.getCollapse(), ad, true, openedFromBriefing);
        }
        if (verificationTracker != null) {
            verificationTracker.onClose();
        }
        // The usage report is sent before super.onBackPressed, which finishes the activity.
        reportPlaybackUsage();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The root view is laid out again, then the video is resized for the new orientation from
        // the stored video dimensions.
        View rootView = getRootView();
        if (rootView != null) {
            rootView.requestLayout();
            rootView.invalidate();
        }
        if (videoView != null) {
            int orientation = getDisplayOrientation();
            videoView.updateVideoSize(videoWidth, videoHeight, orientation);
            updateVastLabelVisibility(orientation);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes super.onCreate
        // and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        showActionBar = false;
        Intent intent = getIntent();
        // Without an intent, no views or listeners are built.
        if (intent == null) {
            return;
        }
        videoUrl = intent.getStringExtra("video_url");
        videoType = intent.getStringExtra("video_type");
        isPortrait = intent.getBooleanExtra("extra_is_portrait", false);
        resumePosition = intent.getIntExtra("vast_resume_position", -1);
        sectionId = intent.getStringExtra("extra_section_id");

        openedFromBriefing = intent.getBooleanExtra("opened_from_briefing", openedFromBriefing);

        // When the user has no section with this id, a new one is created with that id and added
        // to the user, so later lookups find it.
        if (sectionId != null) {
            section = FlipboardManager.getInstance().getUser().findSection(sectionId);

            if (section == null) {
                section = new Section(sectionId, null, null, null, null, false);
                flipboardManager.getUser().addSection(section);
            }
        }

        if (videoUrl == null) {
            LOG.error("No URL given");
            finish();
        }

        String feedItemId = intent.getStringExtra("feed_item_id");
        // The item is looked up only when a section is known, and is then passed through
        // ItemResolver.resolve.
        if (feedItemId != null && section != null) {
            feedItem = section.findItemById(feedItemId);
            feedItem = ItemResolver.resolve(feedItem);
        }
        if (feedItem != null) {
            vast = feedItem.getVAST();
            ad = feedItem.getFlintAd();
        }

        impressionValues = intent.getParcelableExtra("impressionValues");
        // A missing extra gives a fresh set of five cleared flags.
        firedImpressions = intent.getBooleanArrayExtra("video_fired_imp");
        if (firedImpressions == null) {
            firedImpressions = new boolean[5];
        }
        articleUrl = intent.getStringExtra("article_url");
        navFrom = intent.getStringExtra("flipboard_nav_from");
        logUsage = intent.getBooleanExtra("log_usage", false);
        // The item-opened event is tracked only when the caller asked for usage logging.
        if (logUsage && feedItem != null) {
            UsageTracker.trackItemOpened(feedItem, section, navFrom, null);
        }

        setContentView(R.layout.video_landscape);
        RelativeLayout relativeLayout = findViewById(R.id.video_landscape_layout);

        //Setting TOP Level Properties for VideoView
        relativeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.true_black));
        //The video fills the layout and is centered in it
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The player view is built in code with two callbacks: a control tap toggles the
        // controller's visibility, and each progress percent is forwarded to
        // BoardUsage.trackProgress with the VAST tracking events and the fired flags.
        videoView = new VideoPlayerView(this, new VideoPlayerView.OnControlClickListener() {
            @Override
            public void onControlClick() {
                // Taps that arrive while the screen is paused or finishing are ignored.
                if (!isResumed || isFinishing()) {
                    return;
                }
                if (controllerView.isShowing()) {
                    controllerView.fadeOut();
                } else {
                    controllerView.fadeIn();
                }
            }
        }, new VideoPlayerView.OnProgressListener() {
            @Override
            public void onProgress(int progressPercent) {
                BoardUsage.trackProgress(feedItem, progressPercent, impressionValues, verificationTracker, videoView.getDuration(), VideoActivity.this, VastUtils.getTrackingEvents(vast), firedImpressions, true, openedFromBriefing);
            }
        });

        relativeLayout.addView(videoView, layoutParams);

        //Setting TOP Level Listeners for VideoView
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnClickListener(this);
        // A generated id lets the controller and the VAST label be positioned relative to the
        // video view.
        videoView.setId(View.generateViewId());

        //Create controller view
        controllerView = new VideoControllerView(this, new VideoControllerView.VideoPlayerControl() {
            @Override
            public void start() {
                videoView.start();
                if (verificationTracker != null) {
                    verificationTracker.onResume();
                }
                if (impressionValues != null) {
                    AdTracker.trackMetric(impressionValues.getResume(), ad, true, openedFromBriefing);
                }
            }

            @Override
            public void pause() {
                videoView.pause();
                if (verificationTracker != null) {
                    verificationTracker.onPause();
                }
                BoardUsage.trackPause(impressionValues, ad, VastUtils.getTrackingEvents(vast), openedFromBriefing);
            }

            @Override
            public boolean isPlaying() {
                return videoView.isPlaying();
            }

            @Override
            public int getBufferPercentage() {
                return videoView.getBufferPercentage();
            }

            @Override
            public int getCurrentPosition() {
                return videoView.getCurrentPosition();
            }

            @Override
            public int getDuration() {
                return videoView.getDuration();
            }

            @Override
            public void seekTo(int pos) {
                videoView.seekTo(pos);
            }

            @Override
            public void onScrubBackward() {
                BoardUsage.trackScrubBackward(impressionValues, ad, openedFromBriefing);
            }

            @Override
            public void enterFullscreen() {
                // Locks to the sensor orientation matching the video and sets the matching flag,
                // which the orientation listener later clears once the device reaches that
                // position.
                if (isPortrait) {
                    wasPortrait = true;
                    wasLandscape = false;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    wasPortrait = false;
                    wasLandscape = true;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }

            @Override
            public boolean isFullscreen() {
                // Full screen means the display orientation matches the video's orientation; a
                // square display never counts as full screen.
                int orientation = getDisplayOrientation();
                if (isPortrait ) {
                    return orientation == Configuration.ORIENTATION_PORTRAIT;
                }
                return orientation == Configuration.ORIENTATION_LANDSCAPE;
            }

            @Override
            public void exitFullscreen() {
                // Exiting always locks to sensor portrait, whatever the video's orientation.
                wasPortrait = true;
                wasLandscape = false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        });

        //Setting TOP Level Properties for VideoControllerView
        controllerView.bindListeners();
        // The controller is aligned to all four edges of the video view, so it overlays the video.
        RelativeLayout.LayoutParams lpController = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpController.addRule(RelativeLayout.ALIGN_BOTTOM, videoView.getId());
        lpController.addRule(RelativeLayout.ALIGN_TOP, videoView.getId());
        lpController.addRule(RelativeLayout.ALIGN_START, videoView.getId());
        lpController.addRule(RelativeLayout.ALIGN_END, videoView.getId());
        relativeLayout.addView(controllerView, lpController);
        // The ad label block is built only for VAST items.
        if (feedItem != null && feedItem.isVast()) {
            vastLabelView = getLayoutInflater().inflate(R.layout.vast_label, null);
            vastLabelView.setVisibility(View.INVISIBLE);
            FLTextView tvCallToAction = vastLabelView.findViewById(R.id.vast_call_to_action);
            FLTextView tvVideoLabel = vastLabelView.findViewById(R.id.vast_video_label);
            TextView tvCaption = vastLabelView.findViewById(R.id.vast_video_caption);
            RelativeLayout.LayoutParams lpVastLabel = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // A missing reason gives an empty label, and an empty label is hidden with INVISIBLE
            // so it still keeps its space.
            String label = feedItem.getReason() != null ? feedItem.getReason().getText() : "";
            if (TextUtils.isEmpty(label)) {
                tvVideoLabel.setVisibility(View.INVISIBLE);
            }
            else {
                tvVideoLabel.setText(label);
            }

            TextViews.setTextOrHide(tvCaption, feedItem.getCaption());
            String cta_text = feedItem.getCta_text();
            if (TextUtils.isEmpty(cta_text)) {
                tvCallToAction.setVisibility(View.INVISIBLE);
            }
            else {
                tvCallToAction.setText(cta_text);
                // The click saves the current position so the next onStart seeks back to it,
                // tracks the click with the VAST click URLs, and opens the ad's click-through.
                tvCallToAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ad != null) {
                            resumePosition = videoView.getCurrentPosition();
                            AdTracker.trackClick(feedItem.getClickValue(), VastUtils.getClickTrackingUrls(vast), ad, openedFromBriefing);
                            AdTracker.openAdClick(VideoActivity.this, section, ad, VastUtils.getClickThroughUrl(vast));
                        }
                    }
                });
            }
            lpVastLabel.addRule(RelativeLayout.BELOW, videoView.getId());
            relativeLayout.addView(vastLabelView, lpVastLabel);
        }

        // Releases a forced orientation back to the user's setting once the device has been
        // turned. For example, enterFullscreen locks landscape and sets wasLandscape; turning to
        // 90 degrees clears the flag, and later holding it upright at 0 unlocks to
        // SCREEN_ORIENTATION_USER.
        mOrientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The system auto-rotate setting is read on each callback and treated as off when
                // missing.
                boolean autoRotationOn = (Settings.System.getInt(getContentResolver(),
                                                                 Settings.System.ACCELEROMETER_ROTATION, 0) == 1);
                /*
                 * autoRotationOn indicates the user has autorotation enabled in the
                 * preferences for their device.
                 */
                if (autoRotationOn) {
                    if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER) {
                        // Orientation already follows the user's setting.
                        return;
                    }

                    // True when the angle is at least 5 degrees from both 0 and 180; angles such
                    // as 45 fall through both inner checks and change nothing.
                    if (Math.abs(orientation) >= 5 && Math.abs(orientation - 180) >= 5) {
                        // Device held sideways
                        if (Math.abs(orientation - 90) < 5 || Math.abs(orientation - 270) < 5) {
                            // The first sideways reading after a forced landscape only clears the
                            // flag; while portrait is still forced, nothing changes.
                            if (wasLandscape) {
                                wasLandscape = false;
                            } else if (!wasPortrait) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            }
                        }
                    } else if (wasPortrait) {
                        wasPortrait = false;
                    } else if (!wasLandscape) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    }
                }
            }
        };
        // Enabled for the lifetime of the activity and disabled in onDestroy.
        mOrientationEventListener.enable();
    }

    /**
     * Each flag records that an orientation was forced and the device has not yet been seen in the
     * matching position.
     */
    private boolean wasPortrait = false;
    private boolean wasLandscape = false;
    private OrientationEventListener mOrientationEventListener;

    @Override
    public void onDestroy() {
        // Disabling stops sensor callbacks after the screen is gone.
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
        if (controllerView != null) {
            if (controllerView.isShowing()) {
                controllerView.fadeOut();
            }
        }
        log.debug("VideoActivity item view duration (not video play duration) including inactive time: %s seconds", videoView.getTotalWatchedTime());
        log.debug("VideoActivity activeTime: %s seconds", activeTime / 1000.0);
        log.debug("VideoActivity: now-lastActivityTime (sec): %s ", (System.currentTimeMillis() - lastActivityTime) / 1000.0);
        // The item-viewed event carries the player's total watched time and is logged only when
        // usage logging was requested.
        if (logUsage && feedItem != null) {
            UsageTracker.trackItemViewed(feedItem, section, false, 1, 1, videoView.getTotalWatchedTime(), null, null);
        }
        super.onDestroy();
    }

    public void onClick(View view) {
        // While the manager is blocked, taps are ignored; otherwise a tap only shows the
        // controller, never hides it.
        if (flipboardManager.isBlocked()) {
            return;
        }
        if (controllerView != null) {
            if (isResumed && !isFinishing())
                controllerView.fadeIn();
        }
    }

    public void onCompletion(MediaPlayer mediaPlayer) {
        // Abandon audio focus.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is released with the same listener instance that requested it in startVideo.
        if (audioManager != null && audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        // Reports 100 percent progress so completion-based impressions fire even if the last
        // progress update fell short.
        BoardUsage.trackProgress(feedItem, 100, impressionValues, verificationTracker, mediaPlayer.getDuration(), this, VastUtils.getTrackingEvents(vast), firedImpressions, true, openedFromBriefing);
        // Set before dismiss so the usage report and the finish result both see a completed
        // playback.
        completionPercent = 100;
        dismiss();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        LOG.error("Error playing video ad: %d, %d", what, extra);
        // Set before dismiss so the report records 0 percent instead of deriving it from the
        // position.
        completionPercent = 0;
        dismiss();
        // Handled here, so the player does not go on to its completion callback.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Dimensions and duration are stored for sizing, orientation changes and the completion
        // percent.
        videoHeight = mediaPlayer.getVideoHeight();
        videoWidth = mediaPlayer.getVideoWidth();
        duration = mediaPlayer.getDuration();
        // Size changes after preparation go to onVideoSizeChanged.
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setScreenOnWhilePlaying(true);
        if (videoView != null) {
            int orientation = getDisplayOrientation();
            videoView.updateVideoSize(videoWidth, videoHeight, orientation);
            updateVastLabelVisibility(orientation);
            controllerView.setEnabled(true);
            // Each prepared playback may report once again, starting from an unknown percent and a
            // fresh start time.
            reported = false; // reset for the new playback
            completionPercent = -1;
            playbackStartTime = System.currentTimeMillis();
            videoView.start();
            controllerView.fadeIn();

            // The loading dialog stays up until both dimensions are positive; otherwise
            // onVideoSizeChanged dismisses it later.
            if (videoHeight > 0 && videoWidth > 0 && loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            playbackPrepared = true;
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        videoHeight = height;
        videoWidth = width;

        // Same dismissal rule as in onPrepared, for dimensions that arrive after preparation.
        if (videoHeight > 0 && videoWidth > 0 && loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        int orientation = getDisplayOrientation();
        videoView.updateVideoSize(width, height, orientation);
        updateVastLabelVisibility(orientation);
    }

    /**
     * Sets the URI, seeks, starts ad verification, requests audio focus, and marks the video as
     * started; onPrepared then starts the actual playback.
     */
    private void startVideo(Uri videoPathUri) {
        // Start the video, and set a progress dialog to prompt the user to wait.
        loadingDialog = new LoadingDialog();
        loadingDialog.show(this, "loading");

        try {
            videoView.setVideoURI(videoPathUri);
            Intent intent = getIntent();
            int seekTo = -1;
            if (intent != null) {
                seekTo = intent.getIntExtra("vast_seek_to", -1);
            }
            // A resumePosition of 0 or more wins over the extra, e.g. resume -1 with extra 15000
            // seeks to 15000, while resume 0 seeks to 0 and ignores the extra.
            if (resumePosition >= 0) {
                videoView.seekTo(resumePosition);
            } else if (seekTo > 0) {
                videoView.seekTo(seekTo);
            }

            if (ad != null && ad.vendor_verification_scripts != null) {
                // A verification tracker exists only for ads with vendor scripts. Buffering
                // completion is reported only for VAST items, at 100 percent. A tracker from an
                // earlier start is released first.
                if (verificationTracker != null) {
                    verificationTracker.release();
                }
                // The tracker is created over the root view with the ad's vendor scripts and
                // started after any buffering callback is set.
                verificationTracker = VerificationTracker.Companion.create(getRootView(), this, ad.vendor_verification_scripts);

                if (vast != null) {
                    videoView.setBufferingUpdateCallback(new VideoPlayerView.OnBufferingUpdateListener() {
                        @Override
                        public void onBufferingUpdate(int progress100) {
                            if (progress100 >= 100 && verificationTracker != null) {
                                verificationTracker.onBufferingComplete(true);
                            }
                        }
                    });
                }
                verificationTracker.start();
            }

            //Request audio focus
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                    }
                };
                // Requests full audio focus on the music stream.
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            // Reached only when no earlier step threw, so a failure leaves videoStarted false and
            // a later onResume closes the screen.
            videoStarted = true;
        } catch (Exception e) {
            LOG.error(e);
        }
    }
}
