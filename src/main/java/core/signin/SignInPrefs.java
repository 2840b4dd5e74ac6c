/*
 * Stores the sign-in method and the section id as two string entries in the manager's shared
 * preferences, and each getter returns null when its entry is absent. Both setters go through put,
 * so passing null removes the entry rather than storing a value. Writes use apply(), which updates
 * the in-memory copy at once and writes to disk later, so a read right after a set already sees
 * the new value.
 */
package core.signin;

import android.content.SharedPreferences;

import flipboard.service.FlipboardManager;

/**
 * What the sign-in screens note for the activation event: the sign-in method used and the section
 * the user came from. Kept in the manager's shared preferences; null removes the value.
 */
public class SignInPrefs {
    private static final String KEY_METHOD = "sign_in_method";
    private static final String KEY_SECTION_ID = "sign_in_section_id";

    public static String getMethod() {
        return prefs().getString(KEY_METHOD, null);
    }

    public static void setMethod(String method) {
        put(KEY_METHOD, method);
    }

    public static String getSectionId() {
        return prefs().getString(KEY_SECTION_ID, null);
    }

    public static void setSectionId(String sectionId) {
        put(KEY_SECTION_ID, sectionId);
    }

    private static SharedPreferences prefs() {
        return FlipboardManager.getInstance().getSharedPreferences();
    }

    private static void put(String key, String value) {
        SharedPreferences.Editor editor = prefs().edit();
        (value == null ? editor.remove(key) : editor.putString(key, value)).apply();
    }
}
