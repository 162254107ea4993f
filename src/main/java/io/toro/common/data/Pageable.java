package io.toro.common.data;

import com.google.auto.value.AutoValue;

/**
 * Which page to ask for: page numbers start at 0.
 */
@AutoValue
public abstract class Pageable {

    public abstract int getPageNumber();

    public abstract int getPageSize();

    public static Pageable of(int pageNumber, int pageSize) {
        return new AutoValue_Pageable(pageNumber, pageSize);
    }
}
