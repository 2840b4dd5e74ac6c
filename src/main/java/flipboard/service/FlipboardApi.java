package flipboard.service;

import io.reactivex.Completable;
import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import sdk.core.domain.conversation.SupportConversation;
import sdk.core.domain.conversation.SupportReply;

/**
 * The content service's endpoints, as Retrofit calls.
 */
public interface FlipboardApi {
    /** The support conversation so far (the service starts it on the first call). */
    @GET("support/conversation")
    Single<SupportConversation> getSupportConversation();

    /** Answers the conversation's pending question; the service answers with its next messages. */
    @POST("support/conversation")
    Single<SupportConversation> sendSupportReply(@Body SupportReply reply);

    /** Adds a link, with its caption, to one of the user's magazines. */
    @FormUrlEncoded
    @POST("v1/magazines/links")
    Completable postLink(@Field("magazine") String magazineRemoteId, @Field("url") String url, @Field("caption") String caption);

    /** A page of a section's feed: the first without a page key, else the one the key names. */
    @GET("v1/sections/feed")
    Single<SectionFetcher.FeedPage> getSectionFeed(@Query("sid") String sectionId, @Query("pageKey") String pageKey);
}
