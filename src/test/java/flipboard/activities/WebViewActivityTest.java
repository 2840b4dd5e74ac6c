/*
 * Tests the link-posting web screen under Robolectric. setUp gives the account the magazines the
 * local content server holds, start() opens the screen for the food magazine, and enter() types
 * text and presses Enter in the address field. The tests check how typed text becomes a loaded URL
 * or a web search, how the screen follows page progress and finished pages, and that posting adds
 * the link and caption to that magazine on the server.
 */
package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

import app.R;
import flipboard.model.Magazine;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.ServiceConfig;
import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = ContentServer.start(0);
        FlipboardManager manager = FlipboardManager.getInstance();
        ServiceConfig.setContentUrl(manager.getSharedPreferences(), server.url());
        // the user's magazines, as the server sends them with the user's state
        Account user = new Account("1");
        // Read from the server's own data, so the account's magazines match what the post test
        // later inspects on the server.
        user.setMagazines(Arrays.asList(ContentServer.GSON.fromJson(server.data.get("magazines"), Magazine[].class)));
        manager.setUser(user);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static WebViewActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("remoteId", "magazine/1/food");
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static void enter(WebViewActivity activity, String text) {
        activity.searchEdit.setText(text);
        // Only key-down is sent, and the tests show that is enough for the screen to act.
        activity.searchEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void enterOnAUrlLoadsItAndTheScreenFollowsThePage() {
        WebViewActivity activity = start();
        enter(activity, "example.com/news");
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals("http://example.com/news", web.getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.VISIBLE, activity.captionLayout.getVisibility());
        assertTrue(activity.findViewById(R.id.link_post_button).isEnabled());

        web.getWebChromeClient().onProgressChanged(activity.webView, 45);
        // The chrome client's percent is scaled by 100 on the bar, so 45 becomes 4500.
        assertEquals(4500, activity.progressBar.getProgress());
        // a tapped link: the address field shows the page the web view ends on
        activity.webView.loadUrl("http://example.com/sports");
        // Called by hand so the screen sees a finished page for the tapped link.
        web.getWebViewClient().onPageFinished(activity.webView, "http://example.com/sports");
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
        assertEquals("http://example.com/sports", activity.searchEdit.getText().toString());
    }

    @Test
    public void enterOnWordsSearchesThemWholeEvenAroundAnAddress() {
        WebViewActivity activity = start();
        // Text with a space is searched whole, though bar.com alone would pass as an address; the
        // space is encoded as %20 and the field then shows the search URL.
        enter(activity, "read bar.com");
        assertEquals("https://www.google.com/search?q=read%20bar.com", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("https://www.google.com/search?q=read%20bar.com", activity.searchEdit.getText().toString());
    }

    @Test
    public void enterOnEmptyTextLoadsNothing() {
        WebViewActivity activity = start();
        enter(activity, "");
        // Empty text loads nothing, leaves posting disabled and keeps the caption hidden.
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
        assertFalse(activity.findViewById(R.id.link_post_button).isEnabled());
        assertEquals(View.GONE, activity.captionLayout.getVisibility());
    }

    @Test
    public void postAddsTheLoadedLinkWithItsCaptionToTheMagazine() throws Exception {
        WebViewActivity activity = start();
        enter(activity, "example.com/recipe");
        ((EditText) activity.findViewById(R.id.caption_text)).setText("Dinner tonight");
        activity.findViewById(R.id.link_post_button).performClick();
        // Posting finishes after a server round trip, so real sleeps alternate with running the
        // main looper for up to 100 rounds until the screen finishes.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        // Index 1 is the food magazine named by the remote id; index 0 must stay empty, so the
        // link went only to the magazine the screen was opened for.
        JsonObject food = server.data.getAsJsonArray("magazines").get(1).getAsJsonObject();
        JsonObject item = food.getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("http://example.com/recipe", item.get("sourceURL").getAsString());
        assertEquals("Dinner tonight", item.get("caption").getAsString());
        assertEquals(0, server.data.getAsJsonArray("magazines").get(0).getAsJsonObject().getAsJsonArray("items").size());
    }
}
