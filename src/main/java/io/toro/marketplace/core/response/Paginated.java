package io.toro.marketplace.core.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.toro.common.data.Pageable;

import java.util.Collections;
import java.util.List;

/**
 * One page of a listing as the server sends it: the items, the page number (from 0), the page size
 * and the total across all pages. Jackson fills the fields.
 */
public class Paginated<T> {
    @JsonProperty
    private List<T> items = Collections.emptyList();
    @JsonProperty
    private int page;
    @JsonProperty
    private int size;
    @JsonProperty
    private long totalResults;

    protected Paginated() {
    }

    protected Paginated(List<T> items, int page, int size, long totalResults) {
        this.items = items;
        this.page = page;
        this.size = size;
        this.totalResults = totalResults;
    }

    public List<T> items() {
        return items;
    }

    public int page() {
        return page;
    }

    public int size() {
        return size;
    }

    public long totalResults() {
        return totalResults;
    }

    public Pageable toPageable() {
        return Pageable.of(page, size);
    }
}
