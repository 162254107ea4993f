/*
 * Search result read from JSON through create. Each facets value counts every hit of one type id
 * across all pages, so {"a": 12} means twelve hits of type a.
 */
package io.toro.integrate.tracker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Collections;
import java.util.Map;

/**
 * A page of documents, and facets that count all the hits by document type id.
 */
@AutoValue
public abstract class DocumentSearchResult {

    public abstract PaginatedDocument documents();

    public abstract Map<String, Long> facets();

    @JsonCreator
    public static DocumentSearchResult create(
            @JsonProperty("documents") PaginatedDocument documents,
            @JsonProperty("facets") Map<String, Long> facets) {
        return new AutoValue_DocumentSearchResult(documents, facets);
    }

    /**
     * Uses a new PaginatedDocument and an immutable empty map, so putting into the facets of an
     * empty result throws UnsupportedOperationException.
     */
    public static DocumentSearchResult empty() {
        return create(new PaginatedDocument(), Collections.emptyMap());
    }
}
