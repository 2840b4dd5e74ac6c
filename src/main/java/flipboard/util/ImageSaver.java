/*
 * Downloads an item's best image URL on the io scheduler into the app's external Pictures folder,
 * then shows a success or failure toast on the main thread. An item without an image gets the
 * failure toast and no request is made.
 */
package flipboard.util;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import app.R;
import flipboard.gui.ToastHelper;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/** Saves an item's image to the device (the app's Pictures folder) and says how it went. */
public final class ImageSaver {
    private ImageSaver() {
    }

    public static void save(final Activity activity, FeedItem item, Section section) {
        final String url = item.getImage() == null ? null : item.getImage().getBestUrl();
        if (url == null) {
            ToastHelper.show(activity, activity.getString(R.string.image_not_saved));
            return;
        }
        Single.fromCallable(() -> {
            String name = Uri.parse(url).getLastPathSegment();
            // The file is named after the URL's last path segment, or "image" when there is none,
            // so a later image with the same name overwrites it.
            File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name == null ? "image" : name);
            try (Response response = FlipboardManager.getInstance().getHttpClient().newCall(new Request.Builder().url(url).build()).execute();
                 BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                if (!response.isSuccessful()) {
                    // The exception sends a refused request down the error path and its failure
                    // toast.
                    throw new IllegalStateException("HTTP " + response.code() + " for " + url);
                }
                sink.writeAll(response.body().source());
            }
            return file;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                file -> ToastHelper.show(activity, activity.getString(R.string.image_saved)),
                error -> {
                    // Any failure, whether in the network or the file, ends here with the same
                    // toast.
                    Log2.main.warning("saving %s failed: %s", url, error);
                    ToastHelper.show(activity, activity.getString(R.string.image_not_saved));
                });
    }
}
