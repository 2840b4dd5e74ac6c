/*
 * Tells a URI from a file path by whether Android's Uri parser finds a scheme before a colon; a
 * path starting with a slash has none, so the result is false.
 */
package sdk.core.platform.storage.util;

import android.net.Uri;

public final class UriUtils {
    /** True when the text is a URI with a scheme (content:, http:, ...) rather than a file path. */
    public static boolean isUri(String text) {
        return Uri.parse(text).getScheme() != null;
    }
}
