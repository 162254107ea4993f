/*
 * Turns a server page into the common Page type, keeping its items, page number, size and total.
 */
package io.toro.marketplace.core.response;

import io.toro.common.data.DefaultPage;
import io.toro.common.data.Page;

import java.util.function.Function;

public class PaginatedToPage<T> implements Function<Paginated<T>, Page<T>> {

    @Override
    public Page<T> apply(Paginated<T> paginated) {
        return new DefaultPage<>(paginated.items(), paginated.toPageable(), paginated.totalResults());
    }
}
