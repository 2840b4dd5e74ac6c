/*
 * Lets the user type a URL or search text, browse to a page in a WebView, add a caption and post
 * the page's URL to a magazine. Pressing Enter in the search field goes through loadUrlOrSearch,
 * which builds either a direct URL or a search URL, starts loading, reveals the caption area and
 * enables the post button. The WebView's clients drive the progress bar and, when a page finishes,
 * copy its final URL back into the search field. postLink sends the URL the WebView shows at tap
 * time, together with the caption text and the magazine resolved in onCreate from the "remoteId"
 * extra.
 */
package flipboard.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import app.R.color;
import app.R.drawable;
import app.R.id;
import app.R.layout;

import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.FLWebView;
import flipboard.gui.ProgressWebChromeClient;
import flipboard.gui.TriangleView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.Magazine;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.util.ActivityUtil;
import flipboard.util.ImageLoader;
import flipboard.util.PageLoadWebViewClient;
import flipboard.util.PostLinkHelper;

import java.util.regex.Matcher;

import okhttp3.HttpUrl;

/**
 * In-app browser used to pick a link, add a caption and post it to a magazine.
 */
public class WebViewActivity extends BaseActivity {

    FLEditText searchEdit;
    FLWebView webView;
    ProgressBar progressBar;
    private FLTextView postButton;
    LinearLayout captionLayout;
    private FLEditText captionEdit;
    private Magazine magazine;

    /**
     * Gives the post button its active background and white text and turns it on; in the shown
     * code only loadUrlOrSearch calls this, so posting becomes possible once something has been
     * loaded.
     */
    private void enablePostButton() {
        postButton.setEnabled(true);
        postButton.setBackgroundResource(drawable.follow_button);
        postButton.setTextColor(ContextCompat.getColor(this, color.white));
    }

    /**
     * Must run after webView is looked up in onCreate. Pinch zoom works while the on-screen zoom
     * buttons stay hidden, and wide viewport plus overview mode open pages zoomed out to fit the
     * screen width.
     */
    private void configureWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportMultipleWindows(true);
        webView.setWebChromeClient(new ProgressWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                // WebChromeClient reports progress from 0 to 100, and the value is multiplied by
                // 100, so 42 percent sets the bar to 4200.
                progressBar.setProgress(newProgress * 100);
            }
        });
        webView.setWebViewClient(new PageLoadWebViewClient(this, null) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.INVISIBLE);
                if (captionLayout.getVisibility() != View.VISIBLE) {
                    showCaptionLayout();
                }
                // Uses webView.getUrl() rather than the typed string, so after a redirect the
                // field shows where the page actually landed.
                searchEdit.setText(webView.getUrl());
            }
        });
    }

    /**
     * Posts whatever URL the WebView is showing when the button is tapped, which may differ from
     * what was typed, along with the caption text, which can be empty.
     */
    public void postLink() {
        String captionText = captionEdit.getText().toString();
        PostLinkHelper.postLink(this, magazine, webView.getUrl(), captionText);
    }

    void showCaptionLayout() {
        // Alpha is set to 0 before the view is made visible, so it fades in from transparent
        // instead of flashing. loadUrlOrSearch calls this on every load, so an already visible
        // caption area blanks and fades in again.
        captionLayout.setAlpha(0f);
        captionLayout.setVisibility(View.VISIBLE);
        ViewPropertyAnimatorCompat animator = ViewCompat.animate(captionLayout);
        animator.alpha(1f);
        animator.setStartDelay(100L);
        animator.setDuration(300L);
        animator.setInterpolator(new DecelerateInterpolator());
        // withLayer renders the view in a hardware layer only while the fade runs.
        animator.withLayer();
        animator.start();
    }

    /**
     * Either guess that the user wants to open up the given string as a URL, even without typing the "http://" part,
     * or search for it in google
     */
    void loadUrlOrSearch(String str) {
        Matcher m = Patterns.WEB_URL.matcher(str);
        // The text counts as a URL only when the first WEB_URL match is the whole string. For
        // example, "news about cats" fails this test because of its spaces, and it becomes a
        // search URL with the text as the encoded q parameter.
        if (!(m.find() && m.group().equals(str))) {
            HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
            urlBuilder.scheme("https");
            urlBuilder.host("www.google.com");
            urlBuilder.addPathSegment("search");
            urlBuilder.addQueryParameter("q", str);
            str = urlBuilder.build().toString();
        } else {
            if (!str.contains("://")) {
                str = "http://" + str;
            }
        }
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(str);
        progressBar.setVisibility(View.VISIBLE);
        searchEdit.setText(str);
        showCaptionLayout();
        enablePostButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout.activity_web_view);
        searchEdit = (FLEditText)findViewById(id.search_edit_text);
        final FLToolbar toolbar = (FLToolbar) findViewById(id.toolbar);

        webView = (FLWebView)findViewById(id.choose_link_web_view);
        progressBar = (ProgressBar)findViewById(id.web_loading_progress);
        postButton = (FLTextView) findViewById(id.link_post_button);
        postButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                postLink();
            }
        });
        captionLayout = (LinearLayout)findViewById(id.caption_layout);
        captionEdit = (FLEditText)findViewById(id.caption_text);
        ImageView avatarView = (ImageView)findViewById(id.account_avatar);
        TriangleView triangleView = (TriangleView)findViewById(id.triangle);
        setToolbar(toolbar);
        // The magazine is resolved once here and reused by every later postLink call.
        String remoteid = getIntent().getStringExtra("remoteId");
        this.magazine = FlipboardManager.getInstance().getUser().getMagazineByRemoteId(remoteid);
        configureWebView();
        searchEdit.setHintTextColor(Color.BLACK);
        triangleView.setColor(ContextCompat.getColor(this, color.gray_90));
        Account account = FlipboardManager.getInstance().getUser().getAccount("flipboard");
        // The avatar is loaded only when the user has a "flipboard" account; otherwise avatarView
        // is left untouched.
        if (account != null) {
            ImageLoader.Builder loader = ImageLoader.with(this);
            loader.asAvatar();
            ImageLoader.Request request = loader.load(account.getAvatarUrl());
            request.placeholder(drawable.avatar_default);
            request.into(avatarView);
        }
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    String str = searchEdit.getText().toString();
                    // Empty input loads nothing and leaves the keyboard open; the key up loads
                    // nothing again.
                    if (str.length() != 0 && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        loadUrlOrSearch(str);
                        ActivityUtil.hideKeyboard(WebViewActivity.this);
                    }
                    // Enter is consumed on both key down and key up, so the field's own Enter
                    // handling never runs; every other key falls through to normal handling.
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public String getLogName() {
        return "flip_compose_web_view";
    }
}
