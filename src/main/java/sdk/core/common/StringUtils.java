/*
 * trim strips every character up to U+0020, so a string of only tabs and newlines also counts as
 * empty.
 */
package sdk.core.common;

public final class StringUtils {
    /** True for null and for a string of blanks only. */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
