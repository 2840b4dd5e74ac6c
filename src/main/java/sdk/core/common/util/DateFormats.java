/*
 * Parsing is non-lenient, so it rejects out-of-range fields such as a thirteenth month instead of
 * rolling them over; the conversation's date check uses this.
 */
package sdk.core.common.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateFormats {
    /** A strict (non-lenient) format of the pattern in the locale. */
    public static SimpleDateFormat create(String pattern, Locale locale) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setLenient(false);
        return format;
    }
}
