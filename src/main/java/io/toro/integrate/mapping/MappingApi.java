package io.toro.integrate.mapping;

import java.util.concurrent.CompletableFuture;

public interface MappingApi {

    /**
     * Whether the server accepts the mapping.
     */
    boolean validMapping(String mapping);

    CompletableFuture<Boolean> validMappingAsync(String mapping);
}
