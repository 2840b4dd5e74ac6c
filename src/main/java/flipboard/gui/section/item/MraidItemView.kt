/*
 * Shows an MRAID ad by loading its creative's page into a full-size web view with JavaScript
 * turned on, because MRAID creatives run script. Set the loaded callback before setItem, because
 * the callback fires on the first page finish after it is set. The carousel then pauses the web
 * view while its page is inactive and resumes it when the page becomes active.
 */
package flipboard.gui.section.item

import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import flipboard.activities.BaseActivity
import flipboard.gui.section.CarouselPage
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.Downloader

/** A native MRAID ad: its creative's page in a web view, which tells once it has loaded and is paused while its page is not shown. */
class MraidItemView(activity: BaseActivity) : FrameLayout(activity), CarouselPage {
    private val webView = WebView(activity)
    private var onLoaded: (() -> Unit)? = null

    init {
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Cleared after the first call, so later page finishes on this web view don't call
                // it again.
                onLoaded?.invoke()
                onLoaded = null
            }
        }
        addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    /** Called once, when the creative has loaded. */
    fun setOnMraidViewLoaded(callback: () -> Unit) {
        onLoaded = callback
    }

    /** Loads the creative (the item's page); the section is the one it shows in, null when none. */
    fun setItem(section: Section?, item: FeedItem) {
        webView.loadUrl(Downloader.resolve(item.sourceURL))
    }

    override fun setCarouselPageActive(active: Boolean) {
        if (active) webView.onResume() else webView.onPause()
    }
}
