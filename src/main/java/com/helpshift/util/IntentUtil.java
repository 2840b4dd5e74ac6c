/*
 * Builds an ACTION_VIEW intent for a file with an explicit MIME type and read permission granted.
 */
package com.helpshift.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public final class IntentUtil {
    /** An intent that views the file as the given type in another app. */
    public static Intent createViewIntent(Context context, File file, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        // Read permission lets the receiving app open the URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
