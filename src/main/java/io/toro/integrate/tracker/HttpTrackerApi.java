/*
 * Declares the tracker's HTTP endpoints for Retrofit. Each call answers a CompletableFuture of the
 * raw Response, so the caller can read the status code before the body. Paths have no leading
 * slash, so they resolve under the base URL's path. Listings take page and size as query
 * parameters, and JSON bodies map onto the tracker's document and type classes.
 */
package io.toro.integrate.tracker;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

/**
 * Package-private, so only code in this package can reach the endpoints directly.
 */
interface HttpTrackerApi {

    /**
     * Retrofit leaves a null name out of the query, which lists every type.
     */
    @GET("tracker/types")
    CompletableFuture<Response<PaginatedDocumentType>> getDocumentTypes(
            @Query("name") String name, @Query("page") int page, @Query("size") int size);

    @GET("tracker/types/{id}")
    CompletableFuture<Response<Document.Type>> getDocumentType(@Path("id") String id);

    @POST("tracker/types")
    CompletableFuture<Response<Document.Type>> saveDocumentType(@Body Document.Type type);

    /**
     * The body is Void, so the outcome lies only in the status code.
     */
    @DELETE("tracker/types/{id}")
    CompletableFuture<Response<Void>> deleteDocumentType(@Path("id") String id);

    /**
     * Each list goes as its parameter repeated; months as their numbers, 1 to 12.
     */
    @GET("tracker/documents")
    CompletableFuture<Response<DocumentSearchResult>> getDocuments(
            @Query("q") String query,
            @Query("internalId") List<String> internalIds,
            @Query("externalId") List<String> externalIds,
            @Query("documentTypeId") List<String> documentTypeIds,
            @Query("stateName") List<String> stateNames,
            @Query("senderId") List<String> senderIds,
            @Query("receiverId") List<String> receiverIds,
            @Query("year") List<Integer> years,
            @Query("day") List<Integer> days,
            @Query("month") List<Integer> months,
            @Query("username") List<String> usernames,
            @Query("startDate") LocalDate startDate,
            @Query("endDate") LocalDate endDate,
            @Query("page") int page,
            @Query("size") int size);

    @GET("tracker/documents/{internalId}")
    CompletableFuture<Response<Document>> getDocument(@Path("internalId") String internalId);

    /**
     * Retrofit refuses a null path value, so both ids must be set.
     */
    @POST("tracker/documents/{internalId}/states/{stateId}/resubmit")
    CompletableFuture<Response<Document>> resubmitDocument(
            @Path("internalId") String internalId, @Path("stateId") String stateId);

    /**
     * The body's "initialized" entry tells.
     */
    @GET("tracker/geoip")
    CompletableFuture<Response<Map<String, Boolean>>> hasGeoIp();

    /**
     * Answers no body; only the status tells whether the setup was accepted.
     */
    @POST("tracker/geoip")
    CompletableFuture<Response<Void>> initializeGeoIp();

    @Streaming
    @GET("tracker/documents/{internalId}/states/{stateId}/content")
    CompletableFuture<Response<ResponseBody>> getDocumentStateContent(
            @Path("internalId") String internalId, @Path("stateId") String stateId);
}
