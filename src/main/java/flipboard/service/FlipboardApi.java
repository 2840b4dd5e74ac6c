package flipboard.service;

import java.util.Map;

import flipboard.gui.item.FlipmagDetailView;
import flipboard.model.FeedItem;
import io.reactivex.Observable;
import io.reactivex.Single;
import retrofit2.http.Body;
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

    /** A paged magazine at its address, styled for the section's partner if one is given. */
    @GET
    Single<FlipmagDetailView.Content> getFlipmag(@Url String url, @Query("partner_id") String partnerId);

    /** A briefing item holding the items related to an item. */
    @GET("v1/related")
    Observable<FeedItem> getRelated(@Query("item_id") String itemId);
}
