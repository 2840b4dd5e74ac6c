/*
 * A single app-wide instance that gives the support module the app's locale and a chooser-based
 * attachment opener, both read from the app context at call time.
 */
package com.helpshift.util;

import android.content.Context;
import android.net.Uri;

import androidx.core.os.ConfigurationCompat;

import com.helpshift.support.api.SupportApi;

import java.io.File;
import java.util.Locale;

import flipboard.service.FlipboardManager;

/** The support module's app-wide parts: the app's locale and the fallback opener of attachments. */
public class AppContext {
    private static final AppContext INSTANCE = new AppContext();

    private final LocaleProvider localeProvider = new LocaleProvider();
    private final FallbackOpener fallbackOpener = new FallbackOpener();

    public static AppContext getInstance() {
        return INSTANCE;
    }

    public LocaleProvider getLocaleProvider() {
        return localeProvider;
    }

    public FallbackOpener getFallbackOpener() {
        return fallbackOpener;
    }

    private static Context app() {
        return FlipboardManager.getInstance().getContext();
    }

    /** The locale the app's texts are shown in. */
    public static class LocaleProvider {
        public Locale getLocale() {
            // The first locale in the configuration's list is the one the texts are shown in.
            return ConfigurationCompat.getLocales(app().getResources().getConfiguration()).get(0);
        }
    }

    /** Opens an attachment that no app claims directly through the system's chooser, where there is one. */
    public static class FallbackOpener {
        public boolean isAvailable() {
            return getApi().canChoose();
        }

        /**
         * A new SupportApi is built on every call; nothing is cached.
         */
        public SupportApi getApi() {
            return new SupportApi(app());
        }

        public void openFile(File file) {
            // The file URI goes straight to the chooser, which grants read permission.
            getApi().openAttachment(Uri.fromFile(file));
        }
    }
}
