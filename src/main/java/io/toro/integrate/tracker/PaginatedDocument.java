/*
 * Holds one page of tracker documents as the server sends it. A caller can swap the page's items
 * and keep its page number, size and total.
 */
package io.toro.integrate.tracker;

import io.toro.marketplace.core.response.Paginated;

import java.util.List;

public class PaginatedDocument extends Paginated<Document> {

    /**
     * Jackson needs a no-argument constructor before it fills the inherited fields.
     */
    PaginatedDocument() {
    }

    private PaginatedDocument(List<Document> items, int page, int size, long totalResults) {
        super(items, page, size, totalResults);
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Makes a copy of a page with other items.
     */
    public static final class Builder {
        private final PaginatedDocument from;
        private List<Document> items;

        private Builder(PaginatedDocument from) {
            this.from = from;
            this.items = from.items();
        }

        public Builder items(List<Document> items) {
            this.items = items;
            return this;
        }

        /**
         * The total stays the server's count even when the new item list is longer or shorter.
         */
        public PaginatedDocument build() {
            return new PaginatedDocument(items, from.page(), from.size(), from.totalResults());
        }
    }
}
