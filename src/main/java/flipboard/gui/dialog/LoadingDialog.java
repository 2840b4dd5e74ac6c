/*
 * A dialog fragment showing an indeterminate loading spinner. show marks the app as blocked before
 * displaying it and onDestroy clears the mark, so the app counts as blocked for the fragment's
 * whole life.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.R;
import flipboard.service.FlipboardManager;

/**
 * A modal "loading" spinner; the app counts as blocked while it is up.
 */
public class LoadingDialog extends DialogFragment {
    public void show(FragmentActivity activity, String tag) {
        FlipboardManager.getInstance().setBlocked(true);
        show(activity.getSupportFragmentManager(), tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(requireContext());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.loading));
        return dialog;
    }

    @Override
    public void onDestroy() {
        // Cleared in onDestroy, which runs both on dismissal and when the hosting activity is
        // destroyed.
        FlipboardManager.getInstance().setBlocked(false);
        super.onDestroy();
    }
}
