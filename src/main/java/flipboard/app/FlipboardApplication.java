/*
 * Sets up the app at process start. One OkHttpClient is shared by the manager and the usage
 * manager, and both are created here before any screen runs.
 */
package flipboard.app;

import android.app.Application;

import app.usage.AppUsageManager;
import flipboard.service.FlipboardManager;
import okhttp3.OkHttpClient;

/**
 * The app's start: builds the central manager and the services that live as long as the app.
 */
public class FlipboardApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        OkHttpClient httpClient = new OkHttpClient();
        new FlipboardManager(this, httpClient);
        new AppUsageManager(this, httpClient);
        // A crash is cached as a usage event (sent with the next upload), then
        // handled as before.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The crash handler is chained. The crash is reported first, and the finally block passes
        // it to the earlier handler even if reporting throws, so the previous handling still
        // happens.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            try {
                AppUsageManager.Companion.reportCrash(thread, ex);
            } finally {
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
    }
}
