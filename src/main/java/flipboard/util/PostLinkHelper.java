package flipboard.util;

import android.app.Activity;
import android.widget.Toast;

import app.R;
import flipboard.model.Magazine;
import flipboard.service.FlipboardManager;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Posting to the user's magazines.
 */
public class PostLinkHelper {
    /**
     * Sends the link and its caption to the content service, which adds it to the magazine. Once
     * it is added the activity says so and closes; when it is not, the activity stays open with
     * an error message, so the user can post again.
     */
    public static void postLink(final Activity activity, Magazine magazine, String url, String caption) {
        FlipboardManager.getInstance().getApi().getService()
                .postLink(magazine.getRemoteId(), url, caption)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    Toast.makeText(activity, R.string.post_link_done, Toast.LENGTH_SHORT).show();
                    activity.finish();
                }, error -> Toast.makeText(activity, R.string.post_link_failed, Toast.LENGTH_LONG).show());
    }
}
