/*
 * Wraps a blocking OkHttp fetch in an Observable on the io scheduler, with an in-memory LRU cache
 * in front keyed by the URL string the caller passed. Relative URLs are resolved against the
 * content service's base URL.
 */
package flipboard.util;

import android.util.LruCache;
import android.util.Pair;

import app.rx.ValueHolder;
import flipboard.service.FlipboardManager;
import flipboard.service.ServiceConfig;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads files (ad images) in the background; the last megabyte of them is kept, so a view
 * shows a file fetched before at once.
 */
public final class Downloader {
    /**
     * The limit counts body bytes, as sizeOf returns, so a single file over 1 MiB is evicted right
     * after it is put.
     */
    private static final LruCache<String, Pair<byte[], String>> cache = new LruCache<String, Pair<byte[], String>>(1 << 20) {
        @Override
        protected int sizeOf(String url, Pair<byte[], String> file) {
            return file.first.length;
        }
    };

    private Downloader() {
    }

    /** The file's bytes and content type, or a null value when the server has no such file. */
    public static Observable<ValueHolder<Pair<byte[], String>>> download(String url) {
        // fetch returns null for a refused request, and an RxJava 2 Observable cannot emit null,
        // so the result is wrapped in a ValueHolder.
        return Observable.fromCallable(() -> new ValueHolder<>(fetch(url))).subscribeOn(Schedulers.io());
    }

    private static Pair<byte[], String> fetch(String url) throws Exception {
        Pair<byte[], String> file = cache.get(url);
        if (file != null) {
            return file;
        }
        Request request = new Request.Builder().url(resolve(url)).build();
        try (Response response = FlipboardManager.getInstance().getHttpClient().newCall(request).execute()) {
            // Unsuccessful responses are not cached, so the same URL is requested again next time.
            if (!response.isSuccessful()) {
                return null;
            }
            // The whole body is read into memory, and the content type is null when the server
            // sends none.
            file = Pair.create(response.body().bytes(), response.header("Content-Type"));
            cache.put(url, file);
            return file;
        }
    }

    /** A URL relative to the content service made absolute. */
    public static String resolve(String url) {
        HttpUrl base = HttpUrl.parse(ServiceConfig.current().contentUrl);
        // An unparsable base leaves the URL as given, and an absolute URL resolves to itself.
        HttpUrl target = base == null ? null : base.resolve(url);
        return target != null ? target.toString() : url;
    }
}
