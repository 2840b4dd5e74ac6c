/*
 * Hands a link to any installed app that views it, tagging the intent with where the user came
 * from. A false result tells the caller to fall back on its own handling.
 */
package flipboard.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/** Opens links in the app that handles them (a browser, a service's own app). */
public final class FlipboardUrlHandler {
    private FlipboardUrlHandler() {
    }

    /** Opens the link, with navFrom and the extras given; false when no app opens it. */
    public static boolean handle(Activity activity, Uri uri, String navFrom, Bundle extras) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).putExtra("flipboard_nav_from", navFrom);
        // The extras are added after the nav-from extra, so a "flipboard_nav_from" key in them
        // replaces navFrom.
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The check runs before starting, so a link no app handles gives false instead of
        // startActivity throwing.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }
}
