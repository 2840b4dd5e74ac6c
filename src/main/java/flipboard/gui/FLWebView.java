package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The app's web view.
 */
public class FLWebView extends WebView {
    public FLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
