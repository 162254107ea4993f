/*
 * Checks a mapping against the server through a Retrofit-created HTTP interface, with a blocking
 * call layered over the async one. A transport failure or a non-2xx reply becomes the
 * ApiServiceException built by the injected parser.
 */
package io.toro.integrate.mapping;

import com.google.common.base.Preconditions;

import io.toro.integrate.core.ApiServiceException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;

import retrofit2.Response;
import retrofit2.Retrofit;

public class DefaultMappingApi implements MappingApi {
    private final HttpMappingApi api;
    private final BiFunction<Response, Throwable, ApiServiceException> exceptionParser;

    public DefaultMappingApi(
            final Retrofit retrofit,
            final BiFunction<Response, Throwable, ApiServiceException> exceptionParser) {
        Preconditions.checkNotNull(retrofit, "null api");
        this.api = retrofit.create(HttpMappingApi.class);
        this.exceptionParser = Preconditions.checkNotNull(exceptionParser, "null exception parser");
    }

    @Override
    public boolean validMapping(final String mapping) {
        // A failure, including a server error, is thrown, not reported as an invalid mapping.
        try {
            // CompletableFuture.get unwraps the CompletionException raised inside handle, so the
            // parser's exception arrives as the ExecutionException's direct cause and is rethrown
            // unchanged; an interrupt or any other cause is wrapped.
            return validMappingAsync(mapping).get();
        } catch (InterruptedException | ExecutionException e) {
            if (e.getCause() instanceof ApiServiceException) {
                throw (ApiServiceException) e.getCause();
            }
            throw new ApiServiceException("Unable to validate mapping", e);
        }
    }

    @Override
    public CompletableFuture<Boolean> validMappingAsync(final String mapping) {
        return api.validMapping(mapping)
                .handle((response, ex) -> {
                    // A null response means the call itself failed and ex holds the reason; that
                    // case and a non-2xx reply both go to the parser, whose exception fails the
                    // future.
                    if (response == null || !response.isSuccessful()) {
                        throw exceptionParser.apply(response, ex);
                    }

                    // The "valid" entry of the reply body is the result.
                    return response.body().get("valid");
                });
    }

}
