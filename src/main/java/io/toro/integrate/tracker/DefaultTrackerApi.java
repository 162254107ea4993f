/*
 * Client for a document tracker service, built on a Retrofit-created interface. It covers document
 * types (list, fetch, save, delete), document search and fetch, resubmission, and geoip setup.
 * Every async method turns a null or non-2xx reply into the injected parser's exception, and each
 * blocking form waits on it and then either returns an empty value or rethrows
 * ApiServiceException. Documents and states come back wrapped in cglib proxies. Search results
 * load full details through getDocument on first access to logs, properties or states, and the
 * states of a fetched document stream their content from the server when writeContent is called.
 */
package io.toro.integrate.tracker;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteStreams;

import io.toro.common.data.DefaultPage;
import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.ApiServiceException;
import io.toro.integrate.core.ResourceNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Month;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;
import retrofit2.Retrofit;

/** Default {@link TrackerApi} implementation.*/
public class DefaultTrackerApi implements TrackerApi {
    private static final Logger logger = LoggerFactory.getLogger(DefaultTrackerApi.class);

    /**
     * Shared with both inner interceptor classes, which issue their own requests through it.
     */
    private final HttpTrackerApi api;
    private final BiFunction<Response, Throwable, ApiServiceException> exceptionParser;

    public DefaultTrackerApi(
            final Retrofit retrofit,
            final BiFunction<Response, Throwable, ApiServiceException> exceptionParser) {
        Preconditions.checkNotNull(retrofit, "null retrofit");
        this.api = retrofit.create(HttpTrackerApi.class);
        this.exceptionParser = Preconditions.checkNotNull(exceptionParser, "null exception parser");
    }

    @Override
    public Page<Document.Type> getDocumentTypes(
            final DocumentTypeSearchParam param,
            final Pageable pageable) {

        try {
            // Any failure, including the parser's exception, is logged and reported as an empty
            // page.
            return getDocumentTypesAsync(param, pageable).get();
        } catch (InterruptedException | ExecutionException e) {
            logger.debug("Failed to document types from server", e);
            return Page.empty();
        }
    }

    @Override
    public CompletableFuture<Page<Document.Type>> getDocumentTypesAsync(
            final DocumentTypeSearchParam param,
            final Pageable pageable) {

        // Only the name filter from param and the page position are sent.
        return api.getDocumentTypes(param.name(), pageable.getPageNumber(), pageable.getPageSize())
                .handle((response, ex) -> {
                    if (response == null || !response.isSuccessful()) {
                        throw exceptionParser.apply(response, ex);
                    }

                    final PaginatedDocumentType page = response.body();
                    return new DefaultPage<>(page.items(), page.toPageable(), page.totalResults());
                });
    }

    @Override
    public Optional<Document.Type> getDocumentType(final String id) {

        try {
            Document.Type type = getDocumentTypeAsync(id).get();
            // A 2xx reply with no body yields an empty Optional, exactly as a failure does.
            return Optional.ofNullable(type);
        } catch (InterruptedException | ExecutionException ex) {
            logger.debug("Failed to fetch thread '{}' from server", id, ex);
            return Optional.empty();
        }
    }

    @Override
    public CompletableFuture<Document.Type> getDocumentTypeAsync(final String id) {
        return api.getDocumentType(id).handle((response, ex) -> {
            if (response == null || !response.isSuccessful()) {
                throw exceptionParser.apply(response, ex);
            }

            return response.body();
        });
    }

    @Override
    public Document.Type saveDocumentType(Document.Type type) {
        try {
            return saveDocumentTypeAsync(type).get();
        } catch (InterruptedException e) {
            // An interrupt is wrapped with the type's text form; an ApiServiceException from the
            // parser is rethrown unchanged, and any other failure is wrapped with its root cause's
            // message.
            throw new ApiServiceException("Failed to save type '" + type + "' because the request was interrupted", e);
        } catch (ExecutionException e) {
            if (e.getCause() != null) {
                Throwables.throwIfInstanceOf(e.getCause(), ApiServiceException.class);
            }

            final Throwable cause = Throwables.getRootCause(e);
            throw new ApiServiceException("Failed to save document type '" + type + "' (" + cause.getMessage() + ")", e);
        }
    }

    @Override
    public CompletableFuture<Document.Type> saveDocumentTypeAsync(final Document.Type type) {
        return api.saveDocumentType(type)
                .handle((response, ex) -> {
                    if (response == null || !response.isSuccessful()) {
                        throw exceptionParser.apply(response, ex);
                    }

                    return response.body();
                });
    }

    @Override
    public boolean deleteDocumentType(final String id) {
        try {
            return deleteDocumentTypeAsync(id).get();
        } catch (InterruptedException ex) {
            // An interrupt is logged and reported as not deleted.
            logger.debug("Delete request for document type '{}' was interrupted", id, ex);
            return false;
        } catch (ExecutionException e) {
            // A not-found root cause is checked first and counts as nothing deleted; otherwise a
            // parser ApiServiceException is rethrown and anything else is wrapped.
            final Throwable cause = Throwables.getRootCause(e);
            if (cause instanceof ResourceNotFoundException) {
                return false;
            }

            Throwables.throwIfInstanceOf(e.getCause(), ApiServiceException.class);
            throw new ApiServiceException("Failed to delete document type '" + id + "' (" + cause.getMessage() + ")", e);
        }
    }

    @Override
    public CompletableFuture<Boolean> deleteDocumentTypeAsync(final String id) {
        return api.deleteDocumentType(id).handle((response, ex) -> {
            if (response == null || !response.isSuccessful()) {
                throw exceptionParser.apply(response, ex);
            }

            // Any 2xx reply counts as deleted, whatever its body holds.
            return Boolean.TRUE;
        });
    }

    @Override
    public DocumentSearchResult getDocuments(final SearchParam param) {
        try {
            return getDocumentsAsync(param).get();
        } catch (InterruptedException | ExecutionException e) {
            logger.debug("Failed to get document from server", e);
            return DocumentSearchResult.empty();
        }
    }

    @Override
    public CompletableFuture<DocumentSearchResult> getDocumentsAsync(final SearchParam param) {
        // param must not be null. Months are sent as numbers from 1 to 12, so MARCH becomes 3, and
        // every other filter is passed through as is.
        Preconditions.checkArgument(param != null, "null search param");
        return api.getDocuments(
                param.query(),
                param.internalIds(),
                param.externalIds(),
                param.documentTypeIds(),
                param.stateNames(),
                param.senderIds(),
                param.receiverIds(),
                param.years(),
                param.days(),
                param.months().stream().map(Month::getValue).collect(Collectors.toList()),
                param.usernames(),
                param.startDate(),
                param.endDate(),
                param.page(),
                param.pageSize())
                .handle((response, ex) -> {
                    if (response == null || !response.isSuccessful()) {
                        throw exceptionParser.apply(response, ex);
                    }

                    return response.body();
                })
                .thenApply(paged -> {
                    // Each item on the page is replaced by a Document subclass proxy that serves
                    // calls from the summary item until a detail method triggers a full fetch; the
                    // facets pass through unchanged.
                    PaginatedDocument documentPage = paged.documents();
                    final List<Document> documents = documentPage
                            .items()
                            .stream()
                            .map(document -> {
                                final Enhancer enhancer = new Enhancer();
                                enhancer.setSuperclass(Document.class);
                                enhancer.setCallback(new PopulateDocument(document));
                                return (Document) enhancer.create();
                            })
                            .collect(Collectors.toList());

                    // The page is rebuilt through its own builder with the proxies in place of the
                    // original items.
                    documentPage = documentPage.toBuilder().items(documents).build();
                    return DocumentSearchResult.create(documentPage, paged.facets());
                });
    }

    @Override
    public Optional<Document> getDocument(String internalId) {
        try {
            Document document = getDocumentAsync(internalId).get();
            return Optional.ofNullable(document);
        } catch (InterruptedException | ExecutionException e) {
            logger.debug("Unable to fetch document {} from server", internalId, e);
            return Optional.empty();
        }
    }

    @Override
    public CompletableFuture<Document> getDocumentAsync(String internalId) {
        return api.getDocument(internalId)
                .handle((response, ex) -> {
                    if (response == null || !response.isSuccessful()) {
                        throw exceptionParser.apply(response, ex);
                    }

                    return response.body();
                })
                .thenApply(document -> {
                    // Each state is replaced by a proxy bound to this document's internalId, so
                    // calling writeContent on it downloads that state's content.
                    final Set<Document.State> states = document.states()
                            .stream()
                            .map(state -> {
                                final Enhancer enhancer = new Enhancer();
                                enhancer.setSuperclass(Document.State.class);
                                enhancer.setCallback(new WriteContentInterceptor(document.internalId(), state));

                                return (Document.State) enhancer.create();
                            })
                            .collect(Collectors.toSet());

                    return document.toBuilder().states(states).build();
                });
    }

    @Override
    public Document resubmitDocument(
            final Document document,
            final Document.State state) {
        try {
            return resubmitDocumentAsync(document, state).get();
        } catch (InterruptedException | ExecutionException ex) {
            // Interrupts and execution failures are handled alike: an ApiServiceException cause is
            // rethrown unchanged, and anything else is wrapped with its root cause's message.
            if (ex.getCause() != null) {
                Throwables.throwIfInstanceOf(ex.getCause(), ApiServiceException.class);
            }
            final Throwable cause = Throwables.getRootCause(ex);
            throw new ApiServiceException("Failed to resubmit document (" + cause.getMessage() + ")", ex);
        }
    }

    @Override
    public CompletableFuture<Document> resubmitDocumentAsync(
            final Document document,
            final Document.State state) {
        return api.resubmitDocument(document.internalId(), state.id())
                .handle((response, ex) -> {
                    if (response == null || !response.isSuccessful()) {
                        throw exceptionParser.apply(response, ex);
                    }

                    return response.body();
                });
    }

    @Override
    public boolean hasGeoIp() {
        try {
            return api.hasGeoIp().handle((response, ex) -> {
                if (response == null || !response.isSuccessful()) {
                    throw exceptionParser.apply(response, ex);
                }

                final Map<String, Boolean> body = response.body();
                // The "initialized" entry of the body decides the answer; any failure to reach the
                // server is logged and reported as false.
                return body.get("initialized");
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            logger.debug("Unable determine whether server supports geoip", e);
            return false;
        }
    }

    @Override
    public void initializeGeoIp() {
        try {
            initializeGeoIpAsync().get();
        } catch (InterruptedException | ExecutionException ex) {
            if (ex.getCause() != null) {
                Throwables.throwIfInstanceOf(ex.getCause(), ApiServiceException.class);
            }
            final Throwable cause = Throwables.getRootCause(ex);
            throw new ApiServiceException("Failed to initialize geoip (" + cause.getMessage() + ")", ex);
        }
    }

    @Override
    public CompletableFuture<Void> initializeGeoIpAsync() {
        return api.initializeGeoIp()
                .handle((response, ex) -> {
                    if (response == null || !response.isSuccessful()) {
                        throw exceptionParser.apply(response, ex);
                    }

                    return null;
                });
    }

    /**
     * Sends every call to the wrapped document. The first call to logs, properties or states swaps
     * it for a full copy fetched by internalId, and later calls use that copy.
     */
    private class PopulateDocument implements MethodInterceptor {
        private final Set<String> methodNames;
        private final AtomicBoolean populated;
        private Document document;

        PopulateDocument(final Document document) {
            this.document = document;
            this.methodNames = ImmutableSet.of("logs", "properties", "states");
            this.populated = new AtomicBoolean(false);
        }

        @Override
        public Object intercept(
                final Object o,
                final Method method,
                final Object[] arguments,
                final MethodProxy proxy) throws Throwable {
            // Every other method, and every call after the first detail call, goes straight to the
            // current document.
            if (!methodNames.contains(method.getName()) || populated.get()) {
                return proxy.invoke(document, arguments);
            }

            // The flag is set before fetching, so each proxy tries at most one fetch; if
            // getDocument returns nothing, this call throws IllegalStateException.
            populated.set(true);
            document = getDocument(document.internalId())
                    .orElseThrow(() -> new IllegalStateException(
                            "Document " + document.internalId() + " suddenly became unavailable"));

            // The fetched copy comes through getDocumentAsync, so its states are already
            // content-streaming proxies.
            return proxy.invoke(document, arguments);
        }
    }

    /**
     * Sends everything to the original state except a one-argument writeContent. That call
     * downloads the content for this document's internalId and the state's id, and copies it into
     * the given stream.
     */
    private class WriteContentInterceptor implements MethodInterceptor {
        private final String internalId;
        private final Document.State delegate;

        private WriteContentInterceptor(final String internalId, final Document.State delegate) {
            this.internalId = internalId;
            this.delegate = delegate;
        }

        @Override
        public Object intercept(
                final Object o,
                final Method method,
                final Object[] arguments,
                final MethodProxy proxy) throws Throwable {

            // Any other method, or writeContent with a different argument count, goes to the
            // delegate unchanged.
            if (!method.getName().equals("writeContent") || arguments.length != 1) {
                return proxy.invoke(delegate, arguments);
            }

            // The single argument must be an OutputStream; anything else raises AssertionError.
            if (!(arguments[0] instanceof OutputStream)) {
                throw new AssertionError("Expecting an argument of type OutputStream");
            }

            // An interrupt while waiting on get is not caught here.
            try {
                api.getDocumentStateContent(internalId, delegate.id())
                        .handle((response, ex) -> {
                            if (response == null || !response.isSuccessful()) {
                                throw exceptionParser.apply(response, ex);
                            }

                            return response.body();
                        })
                        .thenAccept(body -> {
                            final OutputStream os = (OutputStream) arguments[0];
                            // A 2xx reply with no body writes nothing. Only the response's input
                            // stream is closed by try-with-resources; the caller's stream stays
                            // open.
                            if (body == null) {
                                return;
                            }

                            try (final InputStream is = body.byteStream()) {
                                ByteStreams.copy(is, os);
                            } catch (IOException e) {
                                // Wrapping the error in CompletionException lets the checked
                                // IOException leave the lambda, and the catch below finds it
                                // again.
                                throw new CompletionException("Failed to write content to output stream", e);
                            }
                        })
                        .get();
            } catch (ExecutionException ex) {
                // Walks the cause chain to the first IOException and throws it, so a copy failure
                // reaches the caller as a plain IOException; if there is none, the
                // ExecutionException itself is thrown.
                Throwable ioEx = ex;
                while (ioEx != null && !(ioEx instanceof IOException)) {
                    ioEx = ioEx.getCause();
                }

                throw ioEx != null? ioEx : ex;
            }

            // After a complete copy the intercepted call returns null.
            return null;
        }
    }
}
