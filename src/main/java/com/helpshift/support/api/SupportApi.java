/*
 * Builds a chooser for viewing an attachment URI, checks whether such a chooser can be shown, and
 * starts it from the API's context.
 */
package com.helpshift.support.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import sdk.core.api.AbstractApi;

/** The support module's API: opens an attachment through the system's app chooser. */
public class SupportApi extends AbstractApi {
    public SupportApi(Context context) {
        super(context);
    }

    /** The chooser for viewing the attachment, started outside any activity's task. */
    public Intent chooser(Uri attachment) {
        Intent view = new Intent(Intent.ACTION_VIEW, attachment).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // NEW_TASK lets startActivity work from a non-activity context such as the application.
        return Intent.createChooser(view, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** False where no chooser activity exists (no system UI to pick an app). */
    public boolean canChoose() {
        // An empty URI is enough here, because only whether a chooser activity resolves matters,
        // not the attachment.
        return chooser(Uri.EMPTY).resolveActivity(context.getPackageManager()) != null;
    }

    public void openAttachment(Uri attachment) {
        context.startActivity(chooser(attachment));
    }
}
