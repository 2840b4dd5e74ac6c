/*
 * Runs ConversationActivity under Robolectric against a local ContentServer whose support script
 * plays the conversation. The script gives an email question, then an options question in the
 * picker with a skip label, then a date question, then the end. Each test starts the activity and
 * alternates UI actions with await, which advances the main looper and sleeps so the server's
 * answers can arrive. serverMessages copies what the server kept, under the same lock on
 * server.data that the server answers under.
 */
package com.helpshift.support.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import flipboard.service.FlipboardManager;
import flipboard.service.ServiceConfig;
import sdk.core.ResId;
import sdk.core.domain.conversation.ConversationPresenter;
import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ConversationScreenTest {
    private ContentServer server;
    private ConversationActivity activity;

    @Before
    public void setUp() throws Exception {
        server = ContentServer.start(0);
        pointAt(server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void typedReplyIsAppendedAndSent() {
        start();
        // The first question asks for an email; its label shows once the service's first answer is
        // drawn.
        await(() -> "Email".equals(text(ResId.replyFieldLabel)));
        RecyclerView list = (RecyclerView) view(ResId.hs__messagesList);
        int shown = list.getAdapter().getItemCount();
        reply("sam@example.com");
        // The adapter grows by one before the service answers, because the reply is echoed locally
        // on send.
        assertEquals(shown + 1, ((ConversationAdapter) list.getAdapter()).getMessageCount());
        // Each answer adds two service messages, the user's and the next question: 2 become 4,
        // with the user's at index 2.
        await(() -> serverMessages().size() == 4);
        JsonObject sent = serverMessages().get(2).getAsJsonObject();
        assertEquals("user", sent.get("author").getAsString());
        assertEquals("sam@example.com", sent.get("body").getAsString());
        await(() -> list.getAdapter().getItemCount() == 4);
    }

    @Test
    public void emailFieldRejectsABadAddress() {
        start();
        // The address has no domain, yet reply finds send enabled, so the check happens on
        // sending.
        reply("sam@");
        assertEquals(View.VISIBLE, view(ResId.errorReplyTextView).getVisibility());
        assertEquals(activity.getString(sdk.core.ResString.hs__email_input_validation_error), text(ResId.errorReplyTextView));
        assertEquals("sam@", text(ResId.hs__messageText));
        // Idling gives a wrongly sent reply time to reach the service; the count stays at the two
        // messages it started with.
        idle();
        assertEquals(2, serverMessages().size());
    }

    @Test
    public void pickerFiltersAndTakesAnOption() {
        // The script is edited under the lock the server answers under, so the edit cannot race a
        // request.
        synchronized (server.data) { // the date question after the picker comes without a label
            server.data.getAsJsonObject("support").getAsJsonArray("script").get(3).getAsJsonObject().getAsJsonObject("input").remove("label");
        }
        start();
        reply("sam@example.com");
        await(() -> activity.findViewById(ResId.hs__optionsList) != null);
        RecyclerView options = (RecyclerView) view(ResId.hs__optionsList);
        assertEquals(4, options.getAdapter().getItemCount());

        view(ResId.hs__picker_action_search).performClick();
        EditText search = (EditText) view(ResId.hs__picker_header_search);
        assertEquals(View.VISIBLE, search.getVisibility());
        // A filter matching nothing hides the list and shows the empty view; clearing restores all
        // four.
        search.setText("zzz");
        assertEquals(View.VISIBLE, view(ResId.hs__empty_picker_view).getVisibility());
        assertEquals(View.GONE, options.getVisibility());
        view(ResId.hs__picker_action_clear).performClick();
        assertEquals(View.GONE, view(ResId.hs__empty_picker_view).getVisibility());
        assertEquals(View.VISIBLE, options.getVisibility());
        assertEquals(4, options.getAdapter().getItemCount());

        // Matching ignores case: capital letters still keep one option.
        search.setText("VID");
        assertEquals(1, options.getAdapter().getItemCount());
        // Idling lays out the filtered list so that position 0 has a view holder to click.
        idle();
        options.findViewHolderForAdapterPosition(0).itemView.performClick();
        await(() -> activity.findViewById(ResId.hs__optionsList) == null);
        await(() -> serverMessages().size() == 6);
        // Picking closes the sheet; the pick is the user's message at index 4, with the option's
        // title as body and its id as optionId.
        JsonObject picked = serverMessages().get(4).getAsJsonObject();
        assertEquals("Playing videos", picked.get("body").getAsString());
        assertEquals("video", picked.get("optionId").getAsString());
        // Waits until the message field no longer takes focus by touch, as the date question
        // follows. With that question's label removed from the script, the label row stays hidden.
        await(() -> !view(ResId.hs__messageText).isFocusableInTouchMode());
        assertEquals(View.GONE, view(ResId.replyBoxLabelLayout).getVisibility());
    }

    @Test
    public void skipBubbleSubmitsASkip() {
        start();
        reply("sam@example.com");
        await(() -> activity.findViewById(ResId.hs__optionsList) != null);
        assertEquals(View.VISIBLE, view(ResId.skipOuterBubble).getVisibility());
        assertEquals("Skip", text(ResId.skipBubbleTextView));
        view(ResId.skipBubbleTextView).performClick();
        // Skipping sends a reply marked skipped and brings the date question, whose own skip label
        // replaces the bubble's text.
        await(() -> "Not sure".equals(text(ResId.skipBubbleTextView)));
        assertTrue(serverMessages().get(4).getAsJsonObject().get("skipped").getAsBoolean());
        assertEquals("Date", text(ResId.replyFieldLabel));

        view(ResId.skipBubbleTextView).performClick();
        // Skipping the last question ends the conversation; the skipped reply's body is the skip
        // label, and the reply box and bubble close.
        await(() -> view(ResId.hs__conversationEnded).getVisibility() == View.VISIBLE);
        JsonObject skipped = serverMessages().get(6).getAsJsonObject();
        assertEquals("Not sure", skipped.get("body").getAsString());
        assertTrue(skipped.get("skipped").getAsBoolean());
        assertEquals(View.GONE, view(ResId.replyBoxLayout).getVisibility());
        assertEquals(View.GONE, view(ResId.skipOuterBubble).getVisibility());
    }

    @Test
    public void networkFooterShowsNoInternetThenReconnecting() throws Exception {
        ContentServer gone = ContentServer.start(0);
        // Points at a server that is already stopped, so the first request cannot connect.
        pointAt(gone.url());
        gone.stop();
        start();
        View footer = view(ResId.networkErrorFooter);
        await(() -> footer.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(sdk.core.ResString.hs__no_internet_error), text(ResId.networkErrorFooterText));
        assertEquals(View.VISIBLE, view(ResId.networkErrorIcon).getVisibility());
        assertEquals(View.GONE, view(ResId.networkErrorProgressBar).getVisibility());

        synchronized (server.data) { // holds the service's answer while the retry is on screen
            pointAt(server.url());
            // Advancing the looper by the retry delay starts the retry, and its answer waits on
            // the held lock, so the reconnecting state stays on screen to be checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConversationPresenter.RETRY_DELAY_MS));
            assertEquals(activity.getString(sdk.core.ResString.hs__network_reconnecting_error), text(ResId.networkErrorFooterText));
            assertEquals(View.VISIBLE, view(ResId.networkErrorProgressBar).getVisibility());
            assertEquals(View.GONE, view(ResId.networkErrorIcon).getVisibility());
        }
        // Releasing the lock lets the answer arrive: the footer goes and the first question shows.
        await(() -> footer.getVisibility() == View.GONE);
        assertEquals("Email", text(ResId.replyFieldLabel));
    }

    private void start() {
        // setup takes the activity through create, start and resume; idling then runs what those
        // posted.
        activity = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)).setup().get();
        idle();
    }

    private void reply(String text) {
        await(() -> view(ResId.replyBoxLayout).getVisibility() == View.VISIBLE);
        ((EditText) view(ResId.hs__messageText)).setText(text);
        // Checking send before clicking makes a disabled button fail here instead of doing
        // nothing.
        assertTrue(view(ResId.hs__sendMessageBtn).isEnabled());
        view(ResId.hs__sendMessageBtn).performClick();
    }

    private static void pointAt(String url) {
        ServiceConfig.setContentUrl(FlipboardManager.getInstance().getSharedPreferences(), url);
    }

    private JsonArray serverMessages() {
        synchronized (server.data) {
            // deepCopy under the lock gives the caller a snapshot that the server's later writes
            // cannot change.
            return server.data.getAsJsonObject("support").getAsJsonArray("messages").deepCopy();
        }
    }

    private View view(int id) {
        View view = activity.findViewById(id);
        // Fails with the id instead of a NullPointerException later.
        assertFalse("no view " + id, view == null);
        return view;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void await(BooleanSupplier condition) {
        // A five-second deadline in wall-clock time. Each round advances the looper 50 ms and
        // sleeps 10 ms so network threads can answer. An interrupt is rethrown unchecked because
        // await declares no checked exceptions.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
