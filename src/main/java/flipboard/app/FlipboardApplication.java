package flipboard.app;

import android.app.Application;

import flipboard.service.FlipboardManager;
import okhttp3.OkHttpClient;

/**
 * The app's start: builds the central manager and the services that live as long as the app.
 */
public class FlipboardApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        new FlipboardManager(this, new OkHttpClient());
    }
}
