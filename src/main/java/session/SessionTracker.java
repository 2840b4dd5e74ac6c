/*
 * clear empties every key of the file in one edit. apply updates the in-memory preferences at once
 * and writes the file in the background, so readers see the cleared values immediately. PREFS_NAME
 * is package-visible, so other classes in the package open the same file.
 */
package session;

import android.content.Context;

import flipboard.service.FlipboardManager;

/**
 * The state of the user's current reading session, kept in its own preferences file so that
 * signing out can drop all of it at once.
 */
public class SessionTracker {
    static final String PREFS_NAME = "session";

    /** Forgets the session, so the next user does not inherit it. */
    public static void clear() {
        FlipboardManager.getInstance().getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
