/*
 * Retrofit description of the session endpoints. Futures of Response complete normally for any
 * HTTP status, so callers check the code themselves. A plain future, as for logout, completes
 * exceptionally on a non-2xx status.
 */
package io.toro.integrate.core.auth;

import java.util.concurrent.CompletableFuture;

import retrofit2.Response;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface HttpSessionApi {

    /**
     * "current" is the caller's own session.
     */
    @GET("sessions/{id}")
    CompletableFuture<Response<Session>> getSession(@Path("id") String id);

    /**
     * page counts from 0.
     */
    @GET("sessions")
    CompletableFuture<Response<PaginatedSession>> getSessions(@Query("page") int page, @Query("size") int size);

    /**
     * Fails on an unsuccessful status.
     */
    @DELETE("sessions/{id}")
    CompletableFuture<Void> logout(@Path("id") String id);

    @GET("sessions/{id}/statistics")
    CompletableFuture<Response<Session.Statistics>> getSessionStatistics(@Path("id") String id);
}
