package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * STAND-IN for the video player API's initialization result: why a player could not be made.
 */
public enum YouTubeInitializationResult {
    /** The player service app is not installed; the user can install it. */
    SERVICE_MISSING,
    /**
     * The real enum has more results, such as SUCCESS and SERVICE_DISABLED, and counts a disabled
     * or outdated service as recoverable too.
     */
    DEVELOPER_KEY_INVALID;

    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING;
    }

    /** A dialog whose button opens the service's store page, for a result with this request code. */
    public Dialog getErrorDialog(final Activity activity, final int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("The video player service is not installed.")
                .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + YouTubePlayerSupportFragment.SERVICE_PACKAGE)), requestCode);
                    }
                })
                .create();
    }
}
