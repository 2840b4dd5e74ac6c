/*
 * Holds the app's one instance of shared services (the HTTP client and the ApiClient built on it,
 * network manager, analytics, crash info) and the current user account, reached from anywhere
 * through getInstance. The constructor must run before any getInstance call: it registers the
 * instance, records the app version on first run and starts with an anonymous account. Settings
 * are read from one private SharedPreferences file, and the content services' settings are parsed
 * from a raw resource on first use. Main-thread work goes through a Handler bound to the main
 * looper.
 */
package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.json.JsonSerializer;
import app.usage.AppUsageManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import core.util.ResultCallback;
import flipboard.app.R;
import flipboard.io.NetworkManager;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.UserInfo;
import okhttp3.OkHttpClient;

/**
 * The app's central manager: one instance, created by the Application at start, holding the
 * app-wide state and services.
 */
public class FlipboardManager {
    /**
     * Set by the constructor and null until then; constructing again replaces it.
     */
    public static FlipboardManager instance;

    private final Context context;
    private final SharedPreferences sharedPreferences;
    /**
     * Bound to the main looper, so anything posted runs on the UI thread whatever thread posts it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient httpClient;
    private final ApiClient api;
    private final NetworkManager networkManager;
    private final FirebaseAnalytics analytics;
    private final CrashInfo crashInfo = new CrashInfo();
    private final RelatedContentService relatedContentService = new RelatedContentService();
    private final ItemFilter itemFilter = new ItemFilter();
    /** An anonymous user (Account.ANONYMOUS_ID, set by setSignedIn(false)) until sign-in. */
    private Account user;
    /**
     * volatile, so a change made on one thread is seen by reads on other threads without a lock.
     */
    private volatile boolean blocked;
    /**
     * Loaded by the first getConfigService call and kept; guarded by that method's lock.
     */
    private Map<String, ConfigService> configServices;

    public FlipboardManager(Context context, OkHttpClient httpClient) {
        // Keeps the application context rather than the one passed in, so a passed Activity is not
        // held for the app's lifetime.
        this.context = context.getApplicationContext();
        this.sharedPreferences = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
        this.httpClient = httpClient;
        this.api = new ApiClient(httpClient);
        this.networkManager = new NetworkManager(this.context);
        this.analytics = FirebaseAnalytics.getInstance(this.context);
        // Only the first start writes the version; later starts keep it, even after an update.
        if (!sharedPreferences.contains("activated_version")) {
            try {
                String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                sharedPreferences.edit().putString("activated_version", version).apply();
            } catch (PackageManager.NameNotFoundException e) {
                // The NameNotFoundException is rethrown unchecked, which stops construction.
                throw new IllegalStateException(e);
            }
        }
        // Registered before the constructor ends, so getInstance already works from here on.
        instance = this;
        // Every run starts with a fresh anonymous account.
        setSignedIn(false);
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

    /** The signed-in user, or the anonymous one before sign-in. */
    public Account getUser() {
        return user;
    }

    public void setUser(Account user) {
        this.user = user;
    }

    public void postOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs at once, before this returns; from any other thread
        // it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public void postDelayed(long delayMs, Runnable runnable) {
        // Always queued, even on the main thread; it runs no earlier than delayMs from now.
        mainHandler.postDelayed(runnable, delayMs);
    }

    public NetworkManager getNetworkManager() {
        return networkManager;
    }

    public RelatedContentService getRelatedContentService() {
        return relatedContentService;
    }

    public ItemFilter getItemFilter() {
        return itemFilter;
    }

    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    /** What the user was looking at, for a crash report. */
    public CrashInfo getCrashInfo() {
        return crashInfo;
    }

    /** True in the Briefing+ product, a build setting (R.bool.briefing_plus). */
    public boolean isBriefingPlus() {
        return context.getResources().getBoolean(R.bool.briefing_plus);
    }

    /** The app's version when it was first started on this device. */
    public String getActivatedVersion() {
        return sharedPreferences.getString("activated_version", null);
    }

    /** This install's id, made at first use. */
    public synchronized String getUdid() {
        // Synchronized so two first calls can't each make and store a different id. apply writes
        // to disk later, but the in-memory value changes at once, so the next read already sees
        // the id.
        String udid = sharedPreferences.getString("udid", null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            sharedPreferences.edit().putString("udid", udid).apply();
        }
        return udid;
    }

    /** The content guide edition the user chose (setting "content_guide_edition"), or null. */
    public Edition getContentGuideEdition() {
        String locale = sharedPreferences.getString("content_guide_edition", null);
        return locale == null ? null : new Edition(locale);
    }

    public AppMode getAppMode() {
        // smallestScreenWidthDp is the shorter side of the screen, so the mode doesn't change with
        // rotation: a screen 411dp across is a phone even in landscape, one of 600dp or more a
        // tablet.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? AppMode.tablet : AppMode.phone;
    }

    /** Starts a new usage session (after sign-in or sign-out). */
    public void refreshSession() {
        AppUsageManager.Companion.getInstance().refreshSession();
    }

    /** True while a modal wait (a loading dialog) covers the app; screens then ignore taps. */
    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /** The user's setting "pinch_to_close" (on unless turned off). */
    public boolean isPinchToCloseEnabled() {
        return sharedPreferences.getBoolean("pinch_to_close", true);
    }

    /** Items get space around them on a tablet. */
    public boolean shouldPadItems() {
        return getAppMode() == AppMode.tablet;
    }

    /** The item on screen and its section; null when none. */
    public void setCurrentItem(Section section, FeedItem item) {
        // Each field is cleared when its source is null, so the crash info never pairs a new
        // section with an old item.
        crashInfo.lastSectionId = section == null ? null : section.getRemoteId();
        crashInfo.lastItemId = item == null ? null : item.getId();
        crashInfo.lastItemSourceUrl = item == null ? null : item.getSourceURL();
    }

    /** The settings of a content service (res/raw/services.json), or null for one it doesn't list. */
    public synchronized ConfigService getConfigService(String service) {
        if (configServices == null) {
            configServices = new HashMap<>();
            // try-with-resources closes the resource stream even when reading or parsing throws.
            try (okio.BufferedSource in = okio.Okio.buffer(okio.Okio.source(context.getResources().openRawResource(R.raw.services)))) {
                // Services are keyed by id; a later entry with the same id replaces an earlier
                // one.
                for (ConfigService config : JsonSerializer.fromJson(in.readUtf8(), ConfigService[].class)) {
                    configServices.put(config.id, config);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // An id the resource doesn't list gives null.
        return configServices.get(service);
    }

    /** The service lets readers without an account read only some of its items. */
    public boolean isMeteredService(String service) {
        // A null service is never looked up and counts as not metered.
        ConfigService config = service == null ? null : getConfigService(service);
        return config != null && config.metered;
    }

    /** Marks the item read (null: nothing to mark). */
    public void markItemRead(Section section, FeedItem item) {
        if (item != null) {
            item.setRead(true);
        }
    }

    /** The user's setting "image_viewer": off, images are not opened full screen. */
    public boolean isViewerDisabled() {
        // The setting defaults to true, so the viewer is on unless the user turned it off.
        return !sharedPreferences.getBoolean("image_viewer", true);
    }

    /** Media are not loaded while data use is "limited" on a mobile network, or "disabled". */
    public boolean isMediaDisabled() {
        String use = networkManager.getDataUsageSetting();
        // && binds tighter than ||: "disabled" alone blocks media, while "limited" blocks them
        // only on a mobile network, so "limited" on Wi-Fi still loads media.
        return "disabled".equals(use) || "limited".equals(use) && "mobile".equals(networkManager.getNetworkType());
    }

    public boolean isTabletLayout() {
        return getAppMode() == AppMode.tablet;
    }

    public static class Edition {
        public final String locale;

        Edition(String locale) {
            this.locale = locale;
        }
    }

    /** The layout the app runs in, by the screen's size. */
    public enum AppMode {
        phone, tablet;

        /**
         * The enum constant's name, "phone" or "tablet".
         */
        public String getId() {
            return name();
        }
    }

    /**
     * setCurrentItem fills the first three fields.
     */
    public static class CrashInfo {
        public String lastSectionId;
        public String lastItemId;
        public String lastItemSourceUrl;
        public String lastEnteredScreen;
    }

    /** How applyUserInfo took a user's data: as a new user, or into the current one. */
    public enum Mode {
        NEW_USER,
        SAME_USER
    }

    /**
     * Takes the user's data from a sign-in answer (the nested pending account's, when present):
     * a different user id gets a new account. The callback gets the mode and the user.
     */
    public void applyUserInfo(UserInfo userInfo, ResultCallback<FlipboardManager, Mode, Object> callback) {
        // A nested userInfo takes precedence over the outer answer.
        UserInfo info = userInfo.userInfo != null ? userInfo.userInfo : userInfo;
        // Compared with the current user's id, which is Account.ANONYMOUS_ID before sign-in, so a
        // first sign-in makes a new account unless the ids match.
        Mode mode = info.userid.equals(user.getUserId()) ? Mode.SAME_USER : Mode.NEW_USER;
        if (mode == Mode.NEW_USER) {
            Account account = new Account(info.userid);
            // The new account is initialized before it becomes the user.
            account.initialize();
            user = account;
        }
        // Services and magazines are applied to the user in both modes.
        user.setMyServices(info.myServices);
        user.setMagazines(info.magazines);
        callback.onResult(this, mode, user);
    }

    /** Runs the block on the main thread once the work in hand (a response being handled) is done. */
    public void runWhenReady(Runnable block) {
        // Unlike postOnMainThread, the block is never run inline, even on the main thread; it
        // waits until the current message is done.
        mainHandler.post(block);
    }

    /** Signed out, the user is a new anonymous account; signing in sets the user's own (setUser). */
    public void setSignedIn(boolean signedIn) {
        // true changes nothing here; after sign-in the caller installs the account through setUser
        // or applyUserInfo.
        if (!signedIn) {
            Account anonymous = new Account(Account.ANONYMOUS_ID);
            anonymous.initialize();
            user = anonymous;
        }
    }
}
