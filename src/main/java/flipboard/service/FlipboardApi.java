/*
 * Declares the content service's calls for Retrofit, which ApiClient turns into an implementation.
 * Each method's annotations give the HTTP method, the path relative to the base URL (or a full
 * address through @Url), and how arguments are sent: as query parameters, form fields, or a
 * Gson-encoded body. With @QueryMap each map entry becomes one query parameter, and Retrofit
 * rejects a null key or value. Single calls emit one answer, Observable ones emit the parsed
 * answer, and Completable ones report only success or failure; none of them sends anything until
 * it is subscribed.
 */
package flipboard.service;

import java.util.List;
import java.util.Map;

import flipboard.gui.item.FlipmagDetailView;
import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemStream;
import flipboard.model.UserInfo;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;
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

    /** The ads for a paged item (section_id, item_id, page, pages_since_last_ad, view size, target). */
    @GET("ads/flipmag")
    Single<AdManager.AdResponse> getFlipmagAds(@QueryMap Map<String, String> params);

    /** The ads for a section's pages (section_id, page, pages_since_last_ad, target). */
    @GET("ads/section")
    Single<AdManager.AdResponse> getSectionAds(@QueryMap Map<String, String> params);

    /** A paged magazine at its address, styled for the section's partner if one is given. */
    @GET
    Single<FlipmagDetailView.Content> getFlipmag(@Url String url, @Query("partner_id") String partnerId);

    /** A briefing item holding the items related to an item. */
    @GET("v1/related")
    Observable<FeedItem> getRelated(@Query("item_id") String itemId);

    /** Adds a link, with its caption, to one of the user's magazines. */
    @FormUrlEncoded
    @POST("v1/magazines/links")
    Completable postLink(@Field("magazine") String magazineRemoteId, @Field("url") String url, @Field("caption") String caption);

    /** The first items of a magazine's feed, at most limit of them. */
    @GET("v1/magazines/feed")
    Observable<FeedItemStream> fetchFeed(@Query("remoteid") String remoteId, @Query("limit") int limit);

    /** The commentary (follower and article counts) of each social id. */
    @POST("v1/social/activity")
    Observable<CommentaryResult> getActivity(@Body List<String> socialIds);

    /** Signs into the account of that name or email, or makes a new one when there is none. */
    @FormUrlEncoded
    @POST("v1/flipboard/connect")
    Observable<UserInfo> connect(@Field("username") String username, @Field("deviceInfo") String deviceInfo,
                                 @Field("password") String password, @Field("realName") String realName,
                                 @Field("clientId") String clientId, @Field("smartLockIdToken") String smartLockIdToken);

    /**
     * Posts the email, password and loggedIn flag as form fields; Retrofit leaves out a field
     * whose value is null, so a null loggedIn is not sent at all.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/login")
    Observable<UserInfo> login(@Field("email") String email, @Field("password") String password,
                               @Field("loggedIn") Boolean loggedIn);

    /** Signs into the account linked to the service user that the token belongs to. */
    @FormUrlEncoded
    @POST("v1/flipboard/loginWithSsoToken")
    Observable<UserInfo> loginWithSsoToken(@Field("service") String service, @Field("access_token") String token,
                                           @Field("service_user_id") String serviceUserId,
                                           @Field("token_secret") String tokenSecret);

    /** As loginWithSsoToken, making an account linked to the service user when there is none. */
    @FormUrlEncoded
    @POST("v1/flipboard/connectWithSsoToken")
    Observable<UserInfo> connectWithSsoToken(@Field("service") String service, @Field("access_token") String token,
                                             @Field("service_user_id") String serviceUserId,
                                             @Field("token_secret") String tokenSecret);

    /**
     * Posts the user id and the state text as form fields; the answer is parsed as UserInfo.
     */
    @FormUrlEncoded
    @POST("v1/userstate/put")
    Observable<UserInfo> upsyncState(@Field("userid") String userid, @Field("state") String state);

    /** The user's services and magazines. */
    @GET("v1/flipboard/sync")
    Observable<UserInfo> sync(@Query("userid") String userid);

    /** A page of a section's feed: the first without a page key, else the one the key names. */
    @GET("v1/sections/feed")
    Single<SectionFetcher.FeedPage> getSectionFeed(@Query("sid") String sectionId, @Query("pageKey") String pageKey);
}
