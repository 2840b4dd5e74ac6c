package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;

/**
 * The app's central manager: one instance, created by the Application at start, holding the
 * app-wide state and services.
 */
public class FlipboardManager {
    public static FlipboardManager instance;

    private final Context context;
    private final SharedPreferences sharedPreferences;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient httpClient;
    private final ApiClient api;
    private Account user;

    public FlipboardManager(Context context, OkHttpClient httpClient) {
        this.context = context.getApplicationContext();
        this.sharedPreferences = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
        this.httpClient = httpClient;
        this.api = new ApiClient(httpClient);
        instance = this;
    }

    public static FlipboardManager getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public ApiClient getApi() {
        return api;
    }

    /** The signed-in user, or null before sign-in. */
    public Account getUser() {
        return user;
    }

    public void setUser(Account user) {
        this.user = user;
    }

    public void postOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public void postDelayed(long delayMs, Runnable runnable) {
        mainHandler.postDelayed(runnable, delayMs);
    }
}
