package flipboard.gui;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A web view's chrome client that follows the load progress of its pages, as a progress bar
 * does.
 */
public abstract class ProgressWebChromeClient extends WebChromeClient {
    /** newProgress goes from 0 to 100 as the page loads. */
    @Override
    public abstract void onProgressChanged(WebView view, int newProgress);
}
