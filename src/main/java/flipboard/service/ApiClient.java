/*
 * Builds the Retrofit implementation of FlipboardApi on the app's shared OkHttp client, with Gson
 * for bodies and RxJava 2 return types. The implementation is cached and rebuilt only when the
 * content URL that ServiceConfig reports changes.
 */
package flipboard.service;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's client of the content service, at the base URL that ServiceConfig reads.
 */
public class ApiClient {
    private final OkHttpClient httpClient;
    /**
     * service and serviceUrl are only read and written inside synchronized getService.
     */
    private FlipboardApi service;
    private String serviceUrl;

    public ApiClient(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /** The service interface; built again when the configured URL changes. */
    public synchronized FlipboardApi getService() {
        // Read on every call, so a changed URL takes effect at the next request, while instances
        // already handed out keep the old one. Retrofit's baseUrl rejects a URL whose path doesn't
        // end in "/".
        String url = ServiceConfig.current().contentUrl;
        if (service == null || !url.equals(serviceUrl)) {
            service = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(FlipboardApi.class);
            serviceUrl = url;
        }
        return service;
    }
}
