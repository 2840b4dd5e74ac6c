/*
 * Saves an integer auth state under auth_state in the shared preferences; apply writes in the
 * background, and KEY_STATE is visible to readers in this package.
 */
package flipboard.util;

import flipboard.service.FlipboardManager;

/**
 * Records where the user stands in the sign-in life cycle (AuthManager: 2 signed out, 3 activated),
 * kept in the manager's shared preferences across launches.
 */
public class AuthStateTracker {
    static final String KEY_STATE = "auth_state";

    public static void setState(int state) {
        FlipboardManager.getInstance().getSharedPreferences()
                .edit().putInt(KEY_STATE, state).apply();
    }
}
