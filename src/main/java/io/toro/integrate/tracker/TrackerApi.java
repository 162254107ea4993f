package io.toro.integrate.tracker;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface TrackerApi {

    Page<Document.Type> getDocumentTypes(DocumentTypeSearchParam param, Pageable pageable);

    CompletableFuture<Page<Document.Type>> getDocumentTypesAsync(DocumentTypeSearchParam param, Pageable pageable);

    Optional<Document.Type> getDocumentType(String id);

    CompletableFuture<Document.Type> getDocumentTypeAsync(String id);

    Document.Type saveDocumentType(Document.Type type);

    CompletableFuture<Document.Type> saveDocumentTypeAsync(Document.Type type);

    /**
     * False when the server has no such type.
     */
    boolean deleteDocumentType(String id);

    CompletableFuture<Boolean> deleteDocumentTypeAsync(String id);

    /**
     * The hits come without their states, logs and properties, which each hit fetches on first use.
     */
    DocumentSearchResult getDocuments(SearchParam param);

    CompletableFuture<DocumentSearchResult> getDocumentsAsync(SearchParam param);

    Optional<Document> getDocument(String internalId);

    CompletableFuture<Document> getDocumentAsync(String internalId);

    /**
     * Sends the document again from the given state; answers the document with the state that this
     * adds.
     */
    Document resubmitDocument(Document document, Document.State state);

    CompletableFuture<Document> resubmitDocumentAsync(Document document, Document.State state);

    boolean hasGeoIp();

    void initializeGeoIp();

    CompletableFuture<Void> initializeGeoIpAsync();
}
