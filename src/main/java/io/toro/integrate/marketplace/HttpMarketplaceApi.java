/*
 * Retrofit endpoints for searching and installing marketplace items and for reading notifications.
 * Query values left null are omitted by Retrofit, so each filter is optional.
 */
package io.toro.integrate.marketplace;

import io.toro.marketplace.PaginatedNotification;
import io.toro.marketplace.core.market.MarketItem;
import io.toro.marketplace.core.response.Paginated;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface HttpMarketplaceApi {

    @GET("marketplace/items")
    CompletableFuture<Response<Paginated<MarketItem>>> searchItems(
            @Query("q") String q, @Query("type") String type, @Query("page") int page, @Query("size") int size);

    /**
     * The params map is written by Jackson as a JSON object body.
     */
    @POST("marketplace/items/{id}/install")
    CompletableFuture<Response<Void>> install(@Path("id") String id, @Body Map<String, Object> params);

    /**
     * viewed is boxed so that null means both read and unread, while true or false filter.
     */
    @GET("marketplace/notifications")
    CompletableFuture<Response<PaginatedNotification>> getNotifications(
            @Query("name") String name,
            @Query("applicationName") String applicationName,
            @Query("organizationName") String organizationName,
            @Query("viewed") Boolean viewed,
            @Query("page") int page,
            @Query("size") int size);

    /**
     * Sends the id list as a JSON array and gets back the ids the server marked.
     */
    @POST("marketplace/notifications/read")
    CompletableFuture<Response<List<Long>>> readNotifications(@Body List<Long> ids);
}
