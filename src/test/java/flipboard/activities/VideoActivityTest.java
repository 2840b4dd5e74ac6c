/*
 * Tests the video player screen under Robolectric against a local content server that records ad
 * metric and usage hits. setUp registers a section with a plain ad item and a VAST ad item
 * carrying a verification script, adds an accelerometer and fills the metric URLs the screen is
 * started with. play() launches the screen for the current item and fakes a prepared player; tests
 * then drive controls, completion, errors or the lifecycle, and hits() polls for the metric names
 * that arrived.
 */
package flipboard.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.SeekBar;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.R;
import flipboard.gui.section.SectionEvents;
import flipboard.gui.section.SectionUsageTimeEvent;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.ServiceConfig;
import io.reactivex.observers.TestObserver;
import standin.AdEndpoints;
import standin.ContentServer;
import standin.UsageEndpoints;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * player() registers this same URL with the shadow media player, so the two must match.
     */
    private static final String URL = "http://videos.invalid/clip.mp4";
    private ContentServer server;
    private final AdMetricValues values = new AdMetricValues();
    private final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    private ActivityController<VideoActivity> controller;
    /**
     * Which feed item play() opens; JUnit makes a fresh instance per test, so changing it affects
     * only that test.
     */
    private String item = "v1";

    @Before
    public void setUp() throws Exception {
        server = ContentServer.start(0);
        FlipboardManager manager = FlipboardManager.getInstance();
        ServiceConfig.setContentUrl(manager.getSharedPreferences(), server.url());
        Section section = new Section("sec1", null, null, null, null, false);
        // v1 carries only ad id 7; v2 adds a VAST first-quartile tracking URL and a verification
        // script URL, both aimed at the server's metric endpoint.
        section.addItems(List.of(new Gson().fromJson("{id: 'v1', flintAd: {ad_id: 7}}", FeedItem.class),
                new Gson().fromJson("{id: 'v2', vast: {trackingEvents: {firstQuartile: ['ad/metric?name=vast_q1']}},"
                        + " flintAd: {ad_id: 8, vendor_verification_scripts: ['ad/metric?name=verify']}}", FeedItem.class)));
        // Gives the screen an accelerometer; the completion test checks that no sensor listener
        // remains after destroy.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        manager.getUser().addSection(section);
        // Each metric is one relative URL whose name parameter is how hits() tells the hits apart.
        values.impression = metric("impression");
        values.completed = metric("completed");
        values.pause = metric("pause");
        values.resume = metric("resume");
        values.scrub_backward = metric("scrub_backward");
        values.playback_duration = metric("playback_duration");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<String> metric(String name) {
        return Collections.singletonList("ad/metric?name=" + name);
    }

    /** Starts the screen for the section's item and lets the player report it is ready (duration in ms). */
    private VideoActivity play(int duration) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("video_url", URL).putExtra("video_type", "type_h264")
                .putExtra("extra_section_id", "sec1").putExtra("feed_item_id", item)
                .putExtra("impressionValues", values);
        controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        VideoActivity activity = controller.get();
        assertEquals(URL, shadowOf(activity.videoView).getVideoURIString());
        shadowOf(activity.videoView).setDuration(duration);
        shadowOf(activity.videoView).getOnPreparedListener().onPrepared(player(duration));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static MediaPlayer player(int duration) throws Exception {
        // Registering media info first lets the shadow player know this source and its duration
        // when prepare() runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(duration, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(URL);
        player.prepare();
        return player;
    }

    /** The names (with the event, if any) of the metric hits the server got, once there are at least count. */
    private Set<String> hits(int count) throws InterruptedException {
        // Rebuilds the sorted set from all hits every 50 ms for up to 100 rounds; repeats collapse
        // into one name, and after about five seconds it returns what it has, so a short set fails
        // the caller's assertion instead of hanging.
        Set<String> names = new TreeSet<>();
        for (int i = 0; i < 100 && names.size() < count; i++) {
            Thread.sleep(50);
            for (JsonElement hit : AdEndpoints.hits(server)) {
                JsonObject params = hit.getAsJsonObject().getAsJsonObject("params");
                // A hit with name=verify and event=midpoint becomes "verify=midpoint"; hits
                // without an event keep the bare name.
                names.add(params.get("name").getAsString() + (params.has("event") ? "=" + params.get("event").getAsString() : ""));
            }
        }
        return names;
    }

    @Test
    public void controlsPlayPauseAndSeek() throws Exception {
        VideoActivity activity = play(180000);
        assertTrue(activity.videoView.isPlaying());
        activity.controllerView.findViewById(R.id.media_controller_play).performClick();
        assertFalse(activity.videoView.isPlaying());
        activity.controllerView.findViewById(R.id.media_controller_play).performClick();
        assertTrue(activity.videoView.isPlaying());

        SeekBar bar = activity.controllerView.findViewById(R.id.media_controller_seek_bar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Worked case: the drag moves the bar from 500 back to 250, and 45000 ms is a quarter of
        // the 180000 ms video, so the bar spans 0 to 1000; dragging backward is what the expected
        // scrub_backward hit reflects.
        bar.setProgress(500);
        drag.onStartTrackingTouch(bar);
        bar.setProgress(250);
        drag.onProgressChanged(bar, 250, true);
        drag.onStopTrackingTouch(bar);
        assertEquals(45000, activity.videoView.getCurrentPosition());
        // Pause and resume match the two play-button clicks.
        assertEquals(new TreeSet<>(List.of("impression", "pause", "resume", "scrub_backward")), hits(4));
        // The first recorded hit carries ad id 7, the id of item v1.
        assertEquals("7", AdEndpoints.hits(server).get(0).getAsJsonObject().getAsJsonObject("params").get("ad_id").getAsString());
    }

    @Test
    public void completionReturnsResultAndPostsSectionTime() throws Exception {
        // Subscribed before play() so the section time event posted on completion is captured.
        TestObserver<Object> events = new TestObserver<>();
        SectionEvents.bus.getEvents().cast(Object.class).subscribe(events);
        VideoActivity activity = play(1000);
        // Puts the position at the very end before completion fires; the result reports it as
        // vast_seek_to.
        activity.videoView.seekTo(1000);
        shadowOf(activity.videoView).getOnCompletionListener().onCompletion(player(1000));

        assertTrue(activity.isFinishing());
        assertEquals(3, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(1000, result.getIntExtra("vast_seek_to", -1));
        assertTrue(result.getBooleanExtra("result_data_playback_completed", false));
        assertArrayEquals(new boolean[]{true, true, true, true, true}, result.getBooleanArrayExtra("video_fired_imp"));
        SectionUsageTimeEvent event = (SectionUsageTimeEvent) events.values().get(0);
        assertEquals("sec1", event.getSectionId());
        assertTrue(event.getMillis() >= 0);
        // Only three names, since this test never paused, resumed or scrubbed.
        assertEquals(new TreeSet<>(List.of("completed", "impression", "playback_duration")), hits(3));
        controller.destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void errorFinishesWithZeroPercent() throws Exception {
        VideoActivity activity = play(60000);
        // Halfway through, so playback has begun but not ended when the error arrives.
        activity.videoView.seekTo(30000);
        // handled, so the player does not go on to complete the video
        assertTrue(shadowOf(activity.videoView).getOnErrorListener().onError(player(60000), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));

        assertTrue(activity.isFinishing());
        // The default of true makes a missing extra fail this check just as a true value would.
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("result_data_playback_completed", true));
        JsonObject playback = null;
        // Polls the kept usage events for a playback event for up to about five seconds; if none
        // arrives, playback stays null and the next line throws.
        for (int i = 0; i < 100 && playback == null; i++) {
            Thread.sleep(50);
            for (JsonElement event : UsageEndpoints.kept(server, "usage_events")) {
                if (event.getAsJsonObject().get("event_action").getAsString().equals("playback")) {
                    playback = event.getAsJsonObject().getAsJsonObject("event_data");
                }
            }
        }
        assertEquals(0, playback.get("success").getAsInt());
        assertEquals("sec1", playback.get("section_id").getAsString());
    }

    @Test
    public void vastAdHitsItsQuarterUrlsAndEndsEachVerificationSession() throws Exception {
        item = "v2";
        VideoActivity activity = play(60000);
        activity.videoView.seekTo(30000);
        // Gives timed main-looper work 300 ms at the 30000 ms point of a 60000 ms video, past the
        // first quarter and at the midpoint.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Stopping is what the expected sessionFinish hit follows; no third-quartile or completion
        // hit is expected, as playback stopped halfway.
        controller.pause().stop().restart();
        assertEquals(new TreeSet<>(List.of("impression", "vast_q1", "verify=firstQuartile", "verify=midpoint",
                "verify=sessionFinish", "verify=sessionStart", "verify=start")), hits(7));
    }
}
