/*
 * Opens a content service's web page inside the screen. The "service" extra picks the config,
 * whose display name becomes the title. The config's sign-in or subscribe link loads into a
 * WebView that fills the whole content. Entering the screen is reported as a metering usage event,
 * with the service, where the screen was opened from and whether it is a subscribe visit.
 */
package flipboard.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import flipboard.model.ConfigService;
import flipboard.toolbox.usage.UsageEvent;

/**
 * Signing in to a content service (extra "service"): shows the service's sign-in page from its
 * config, or its subscribe page when asked to (extra "subscribe") and it has one.
 */
public class ServiceLoginActivity extends BaseActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String service = getIntent().getStringExtra("service");
        // A missing extra and an unknown service both end here, with no content shown.
        ConfigService config = service == null ? null : flipboardManager.getConfigService(service);
        if (config == null) {
            log.warning("no config for service %s", service);
            finish();
            return;
        }
        setTitle(config.displayName);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // the service's pages stay in this screen
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        boolean subscribe = getIntent().getBooleanExtra("subscribe", false);
        // The subscribe link is used only when it is asked for and not empty. Otherwise the
        // sign-in URL loads, so asking to subscribe to a service without a subscribe link shows
        // its sign-in page.
        webView.loadUrl(subscribe && !TextUtils.isEmpty(config.subscribeWebLink) ? config.subscribeWebLink : config.signInURL);
        // The type reports the request, not the page that loaded: a subscribe request that falls
        // back to the sign-in page is still reported as subscribe.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.metering)
                .set(UsageEvent.CommonEventData.type, subscribe ? "subscribe" : "sign_in")
                .set(UsageEvent.CommonEventData.target_id, service)
                .set(UsageEvent.CommonEventData.nav_from, getIntent().getStringExtra("extra_nav_from"))
                .set(UsageEvent.CommonEventData.method, getIntent().getStringExtra("extra_usage_login_opened_from"))
                .submit();
    }
}
