/*
 * Routes link loads by scheme and relays the page-start and page-finish callbacks to an optional
 * ToolbarListener. The activity given at construction resolves and starts the intents for other
 * apps.
 */
package flipboard.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app's web view client: it keeps web links in the web view, hands other links (mailto:,
 * tel:, market:, ...) to the app that opens them, and tells the screen's toolbar about each page
 * load.
 */
public class PageLoadWebViewClient extends WebViewClient {
    /** The screen's toolbar follows the pages of a web view. */
    public interface ToolbarListener {
        /** A page starts loading: set the toolbar up for it. */
        void onConfigureToolbar();

        /** The page has loaded: bind the toolbar to it. */
        void onBindToolbar();
    }

    private final Activity activity;
    private final ToolbarListener toolbarListener;

    /** toolbarListener may be null, when no toolbar follows the pages. */
    public PageLoadWebViewClient(Activity activity, ToolbarListener toolbarListener) {
        this.activity = activity;
        this.toolbarListener = toolbarListener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A mailto: link has the scheme mailto, so it skips the web branch and becomes an
        // ACTION_VIEW intent for whatever app handles mail.
        Uri uri = Uri.parse(url);
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            // Returning false lets the web view load the page itself.
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // A link no app opens stays with the web view, which shows its error page.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivity(intent);
        // Returning true tells the web view that the load is handled and must not happen in place.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Each page load calls the listener twice, configure on start and bind on finish; a null
        // listener skips both calls.
        if (toolbarListener != null) {
            toolbarListener.onConfigureToolbar();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (toolbarListener != null) {
            toolbarListener.onBindToolbar();
        }
    }
}
