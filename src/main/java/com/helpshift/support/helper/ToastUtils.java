/*
 * Shows short toasts from a view's context and maps error types to their messages.
 */
package com.helpshift.support.helper;

import android.view.View;
import android.widget.Toast;

import sdk.core.ResString;
import sdk.core.common.exception.ExceptionType;
import sdk.core.common.exception.PlatformExceptionType;

public final class ToastUtils {
    public static void showToast(View anchor, String message, int duration) {
        Toast.makeText(anchor.getContext(), message, duration).show();
    }

    public static void showErrorToast(ExceptionType error, View anchor) {
        // FILE_NOT_FOUND gets its own message; every other error is reported as no app being able
        // to open the attachment.
        int message = error == PlatformExceptionType.FILE_NOT_FOUND ? ResString.hs__file_not_found : ResString.hs__no_apps_for_attachment;
        showToast(anchor, anchor.getResources().getString(message), Toast.LENGTH_SHORT);
    }
}
