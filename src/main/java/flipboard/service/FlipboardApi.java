package flipboard.service;

import io.reactivex.Completable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The content service's endpoints, as Retrofit calls.
 */
public interface FlipboardApi {
    /** Adds a link, with its caption, to one of the user's magazines. */
    @FormUrlEncoded
    @POST("v1/magazines/links")
    Completable postLink(@Field("magazine") String magazineRemoteId, @Field("url") String url, @Field("caption") String caption);
}
