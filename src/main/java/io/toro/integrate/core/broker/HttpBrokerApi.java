/*
 * Retrofit endpoints for listing destinations and sending to one. The type and name path segments
 * pick the destination, and the last segment picks the payload form. Taking a RequestBody lets the
 * caller set the content type per message.
 */
package io.toro.integrate.core.broker;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import okhttp3.RequestBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface HttpBrokerApi {

    /**
     * Retrofit omits null query values, so a null name or type leaves that filter off.
     */
    @GET("broker/destinations")
    CompletableFuture<Response<PaginatedDestination>> getDestinations(
            @Query("page") int page,
            @Query("size") int size,
            @Query("name") String name,
            @Query("type") String type);

    /**
     * The server answers a send with a string-to-string map.
     */
    @POST("broker/{type}/{name}/string")
    CompletableFuture<Response<Map<String, String>>> sendString(
            @Path("type") String type, @Path("name") String name, @Body RequestBody body);

    @POST("broker/{type}/{name}/bytes")
    CompletableFuture<Response<Map<String, String>>> sendBytes(
            @Path("type") String type, @Path("name") String name, @Body RequestBody body);

    @POST("broker/{type}/{name}/object")
    CompletableFuture<Response<Map<String, String>>> sendObject(
            @Path("type") String type, @Path("name") String name, @Body RequestBody body);
}
