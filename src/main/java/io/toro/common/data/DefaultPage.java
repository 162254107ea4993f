/*
 * Holds one page exactly as given. The constructor throws NullPointerException for null content or
 * pageable, while total is stored unchecked. Total counts all pages, so content holding 20 items
 * with total 95 is a valid page.
 */
package io.toro.common.data;

import com.google.common.base.Preconditions;

import java.util.List;

public class DefaultPage<T> implements Page<T> {
    private final List<T> content;
    private final Pageable pageable;
    private final long total;

    public DefaultPage(List<T> content, Pageable pageable, long total) {
        this.content = Preconditions.checkNotNull(content, "null content");
        this.pageable = Preconditions.checkNotNull(pageable, "null pageable");
        this.total = total;
    }

    @Override
    public List<T> content() {
        return content;
    }

    @Override
    public Pageable pageable() {
        return pageable;
    }

    @Override
    public long total() {
        return total;
    }

    @Override
    public String toString() {
        return "Page{content=" + content + ", pageable=" + pageable + ", total=" + total + "}";
    }
}
