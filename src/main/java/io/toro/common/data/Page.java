package io.toro.common.data;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * One page of results: its content, the page that was asked for, and the total across all pages.
 */
public interface Page<T> {

    List<T> content();

    Pageable pageable();

    long total();

    default Stream<T> stream() {
        return content().stream();
    }

    static <T> Page<T> empty() {
        return new DefaultPage<>(Collections.emptyList(), Pageable.of(0, 0), 0);
    }
}
