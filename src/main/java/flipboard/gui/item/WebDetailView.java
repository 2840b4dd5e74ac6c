/*
 * Wraps a JavaScript-enabled web view whose client reports page loads to the toolbar listener. The
 * item constructor picks the AMP address when the item is AMP and loads it with the wide viewport.
 * Otherwise callers load an address or HTML themselves, and goBack lets them walk the web history
 * first.
 */
package flipboard.gui.item;

import android.app.Activity;
import android.widget.FrameLayout;

import app.R;
import flipboard.gui.FLWebView;
import flipboard.model.FeedItem;
import flipboard.util.PageLoadWebViewClient;

/**
 * An item's web page (its AMP version when it has one), a page of a URL or a piece of HTML, under
 * the toolbar that the listener sets up on each page load.
 */
public class WebDetailView extends FrameLayout {
    private final FLWebView webView;

    public WebDetailView(Activity activity, PageLoadWebViewClient.ToolbarListener toolbarListener) {
        super(activity);
        inflate(activity, R.layout.detail_item_web, this);
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PageLoadWebViewClient(activity, toolbarListener));
    }

    public WebDetailView(Activity activity, FeedItem item, PageLoadWebViewClient.ToolbarListener toolbarListener) {
        this(activity, toolbarListener);
        loadUrl(item.isAMP() ? item.getAmpURL() : item.getSourceURL(), true);
    }

    public void loadHtml(String html) {
        // A null base URL leaves relative links in the HTML nothing to resolve against; the
        // viewport settings stay as the last loadUrl left them.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    /** With useWideViewport the page is laid out at its own width and zoomed out to fit. */
    public void loadUrl(String url, boolean useWideViewport) {
        // Both settings change together, so a later load without the wide viewport turns both off.
        webView.getSettings().setUseWideViewPort(useWideViewport);
        webView.getSettings().setLoadWithOverviewMode(useWideViewport);
        webView.loadUrl(url);
    }

    public FLWebView getWebView() {
        return webView;
    }

    /** Goes back a page in the web view's history; false when there is none. */
    public boolean goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
