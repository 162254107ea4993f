/*
 * Retrofit endpoints for the server's logs, loggers, threads, shutdown and restart. The @Streaming
 * calls hand back the body unbuffered, so the caller must read and close each ResponseBody, or its
 * connection stays held. A null query value, such as a null thread name or logger name, drops that
 * filter. Results come as Response futures that complete whatever the status.
 */
package io.toro.integrate.core.system;

import io.toro.integrate.logging.Logger;
import io.toro.integrate.logging.PaginatedLogger;

import java.util.List;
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

interface HttpSystemApi {

    /**
     * The log from the date (yyyy-MM-dd) up to now.
     */
    @Streaming
    @GET("logs/{date}")
    CompletableFuture<Response<ResponseBody>> downloadLogs(@Path("date") String date);

    /**
     * count limits the lines: head gives the first count lines of the log from the date on.
     */
    @Streaming
    @GET("logs/{date}/head")
    CompletableFuture<Response<ResponseBody>> headLogs(@Path("date") String date, @Query("count") int count);

    /**
     * tail gives the last count lines, so count 3 yields three lines.
     */
    @Streaming
    @GET("logs/{date}/tail")
    CompletableFuture<Response<ResponseBody>> tailLogs(@Path("date") String date, @Query("count") int count);

    @GET("loggers")
    CompletableFuture<Response<PaginatedLogger>> getLoggers(
            @Query("name") String name, @Query("page") int page, @Query("size") int size);

    @POST("loggers")
    CompletableFuture<Response<Logger>> saveLogger(@Body Logger logger);

    /**
     * A Response of Void carries only the status.
     */
    @DELETE("loggers/{name}")
    CompletableFuture<Response<Void>> deleteLogger(@Path("name") String name);

    @GET("loggers/levels")
    CompletableFuture<Response<List<String>>> getLoggerLevels();

    @GET("threads")
    CompletableFuture<Response<PaginatedThread>> getThreads(
            @Query("name") String name, @Query("state") String state, @Query("page") int page, @Query("size") int size);

    /**
     * The id is boxed, and Retrofit throws IllegalArgumentException for a null path value.
     */
    @GET("threads/{id}")
    CompletableFuture<Response<Thread>> getThreadById(@Path("id") Long id);

    @Streaming
    @GET("threads/{id}/stacktrace")
    CompletableFuture<Response<ResponseBody>> printThreadStackTrace(@Path("id") long id);

    /**
     * Both lifecycle calls post with no body.
     */
    @POST("shutdown")
    CompletableFuture<Response<Void>> shutdown();

    @POST("restart")
    CompletableFuture<Response<Void>> restart();
}
