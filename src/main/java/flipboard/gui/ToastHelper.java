/*
 * A static helper that briefly shows a message in a short toast; it cannot be instantiated.
 */
package flipboard.gui;

import android.content.Context;
import android.widget.Toast;

/** Short messages to the user. */
public final class ToastHelper {
    private ToastHelper() {
    }

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
