/*
 * Lists the broker's destinations and sends messages to them. Most operations come as a blocking
 * and a CompletableFuture pair, and each send names its target by a Destination.
 */
package io.toro.integrate.core.broker;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.io.InputStream;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface BrokerApi {

    /**
     * The first page of all destinations, as large as the server gives.
     */
    default Page<Destination> getDestinations() {
        // Null name and type match every destination; the server may cap the size, so total can
        // exceed content's size.
        return getDestinations(DestinationSearchParam.of(null, null), Pageable.of(0, Integer.MAX_VALUE));
    }

    Page<Destination> getDestinations(DestinationSearchParam searchParam, Pageable pageable);

    CompletableFuture<Page<Destination>> getDestinationsAsync(DestinationSearchParam searchParam, Pageable pageable);

    Optional<Destination> getDestination(String name);

    /**
     * The three sends differ in payload form: text, raw bytes, or a stream with its content type.
     */
    void sendString(Destination destination, String content);

    CompletableFuture<Void> sendStringAsync(Destination destination, String content);

    void sendBytes(Destination destination, byte[] bytes);

    CompletableFuture<Void> sendBytesAsync(Destination destination, byte[] content);

    void sendObject(Destination destination, InputStream inputStream, String contentType);

    CompletableFuture<Void> sendObjectAsync(Destination destination, InputStream content, String contentType);
}
