/*
 * Jackson is ApiClient's only converter, so the mapping String goes out as a quoted JSON string.
 */
package io.toro.integrate.mapping;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

interface HttpMappingApi {

    /**
     * The body's "valid" entry holds the verdict.
     */
    @POST("mappings/validate")
    CompletableFuture<Response<Map<String, Boolean>>> validMapping(@Body String mapping);
}
