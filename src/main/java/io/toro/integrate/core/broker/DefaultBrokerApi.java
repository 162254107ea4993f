/*
 * Talks to a broker HTTP API through a Retrofit interface: it lists destinations page by page and
 * sends text, bytes or a stream to a destination addressed by its type value and name. Each
 * operation has an async form, which maps a missing or failed response through the exception
 * parser inside the future, and a blocking form that waits on it. Blocking sends rethrow an
 * ApiServiceException found as the cause, wrap other failures, and only log an interrupt; blocking
 * listing turns any failure into an empty page. Streams go out through a RequestBody that copies
 * the InputStream into the request sink when it is written.
 */
package io.toro.integrate.core.broker;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import io.toro.common.data.DefaultPage;
import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.ApiServiceException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Lists broker destinations and sends content to them.
 */
public class DefaultBrokerApi implements BrokerApi {
    private static final Logger logger = LoggerFactory.getLogger(DefaultBrokerApi.class);
    private final HttpBrokerApi api;
    private final BiFunction<Response, Throwable, ApiServiceException> exceptionParser;

    public DefaultBrokerApi(final Retrofit retrofit, final BiFunction<Response, Throwable, ApiServiceException> exceptionParser) {
        Preconditions.checkNotNull(retrofit, "null retrofit");
        api = retrofit.create(HttpBrokerApi.class);
        this.exceptionParser = Preconditions.checkNotNull(exceptionParser, "null exceptionParser");
    }

    @Override
    public Page<Destination> getDestinations(DestinationSearchParam searchParam, Pageable pageable) {
        try {
            // Every exception, checked or runtime, is caught here and becomes an empty page after
            // a debug log.
            return getDestinationsAsync(searchParam, pageable).get();
        } catch (Exception ex) {
            logger.debug("Failed to fetch destinations from server", ex);
            return Page.empty();
        }
    }

    @Override
    public CompletableFuture<Page<Destination>> getDestinationsAsync(DestinationSearchParam searchParam, Pageable pageable) {
        // Page number and size come from the pageable, the name and type string from the search
        // parameter.
        return api
                .getDestinations(pageable.getPageNumber(), pageable.getPageSize(), searchParam.name(), searchParam.typeAsString())
                .handle((response, ex) -> {
                    if (response != null && response.isSuccessful()) {
                        final PaginatedDestination page = response.body();
                        return new DefaultPage<>(page.items(), page.toPageable(), page.totalResults());
                    }
                    throw exceptionParser.apply(response, ex);
                });
    }

    @Override
    public Optional<Destination> getDestination(String name) {
        // Scans what the no-argument getDestinations() returns and keeps the first destination
        // whose qualifiedName equals name exactly.
        return getDestinations().stream().filter(d -> d.qualifiedName().equals(name)).findFirst();
    }

    @Override
    public void sendString(Destination destination, String content) {
        try {
            sendStringAsync(destination, content).get();
        } catch (InterruptedException e) {
            // An interrupt is only logged; the method then returns without throwing.
            logger.warn("Request to send string to '{}' was interrupted", destination.qualifiedName());
        } catch (ExecutionException ex) {
            // throwIfInstanceOf rethrows the parser's ApiServiceException unchanged; the null
            // check guards it, and any other cause is wrapped with the destination's qualified
            // name.
            if (ex.getCause() != null) {
                Throwables.throwIfInstanceOf(ex.getCause(), ApiServiceException.class);
            }
            throw new ApiServiceException("Unable to send string to '" + destination.qualifiedName() + "'", ex);
        }
    }

    @Override
    public CompletableFuture<Void> sendStringAsync(Destination destination, String content) {
        // The string is always sent as text/plain.
        final RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), content);
        return api
                .sendString(destination.type().value(), destination.name(), requestBody)
                .handle((response, ex) -> {
                    if (response != null && response.isSuccessful()) {
                        final Map<String, String> body = response.body();
                        // The reply body is read as a map and its "status" entry is logged at
                        // info; the future's value is null.
                        logger.info(body.get("status"));
                        return null;
                    }
                    throw exceptionParser.apply(response, ex);
                });
    }

    @Override
    public void sendBytes(Destination destination, byte[] bytes) {
        try {
            sendBytesAsync(destination, bytes).get();
        } catch (InterruptedException e) {
            logger.warn("Request to send bytes to '{}' was interrupted", destination.qualifiedName());
        } catch (ExecutionException ex) {
            if (ex.getCause() != null) {
                Throwables.throwIfInstanceOf(ex.getCause(), ApiServiceException.class);
            }
            throw new ApiServiceException("Unable to send bytes to '" + destination.qualifiedName() + "'", ex);
        }
    }

    @Override
    public CompletableFuture<Void> sendBytesAsync(Destination destination, byte[] content) {
        // The array is wrapped in a stream so byte and stream sends share one request path.
        return sendBytesAsync(destination, new ByteArrayInputStream(content));
    }

    private CompletableFuture<Void> sendBytesAsync(Destination destination, InputStream inputStream) {
        return api
                .sendBytes(destination.type().value(), destination.name(), new InputStreamRequestBody(inputStream))
                .handle((response, ex) -> {
                    if (response != null && response.isSuccessful()) {
                        final Map<String, String> body = response.body();
                        logger.info(body.get("status"));
                        return null;
                    }
                    throw exceptionParser.apply(response, ex);
                });
    }

    @Override
    public void sendObject(Destination destination, InputStream inputStream, String contentType) {
        try {
            sendObjectAsync(destination, inputStream, contentType).get();
        } catch (InterruptedException e) {
            logger.warn("Request to send body to '{}' was interrupted", destination.qualifiedName());
        } catch (ExecutionException ex) {
            if (ex.getCause() != null) {
                Throwables.throwIfInstanceOf(ex.getCause(), ApiServiceException.class);
            }
            throw new ApiServiceException("Unable to send body to '" + destination.qualifiedName() + "'", ex);
        }
    }

    @Override
    public CompletableFuture<Void> sendObjectAsync(Destination destination, InputStream content, String contentType) {
        // With no content type, the content goes to the bytes endpoint instead of the object
        // endpoint.
        if (contentType == null) {
            return sendBytesAsync(destination, content);
        }

        // OkHttp's MediaType.parse returns null for a string it cannot parse, so such a body is
        // sent without a content type.
        final InputStreamRequestBody requestBody = new InputStreamRequestBody(content, MediaType.parse(contentType));
        return api
                .sendObject(destination.type().value(), destination.name(), requestBody)
                .handle((response, ex) -> {
                    if (response != null && response.isSuccessful()) {
                        final Map<String, String> body = response.body();
                        logger.info(body.get("status"));
                        return null;
                    }
                    throw exceptionParser.apply(response, ex);
                });
    }

    /**
     * An implementation of {@link RequestBody} which retrieves bytes from an {@link InputStream}.
     */
    private class InputStreamRequestBody extends RequestBody {
        private final MediaType mediaType;
        private final InputStream inputStream;

        private InputStreamRequestBody(InputStream inputStream) {
            this(inputStream, null);
        }

        private InputStreamRequestBody(InputStream inputStream, MediaType mediaType) {
            this.mediaType = mediaType;
            this.inputStream = inputStream;
        }

        @Override
        public MediaType contentType() {
            return mediaType;
        }

        /**
         * contentLength is left at RequestBody's default of -1, meaning unknown, since the
         * stream's size is not known beforehand.
         */
        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The stream is drained into the sink by this write and is not reset here, so a second
            // write would find it already consumed.
            Source source = Okio.source(inputStream);
            sink.writeAll(source);
        }
    }
}
