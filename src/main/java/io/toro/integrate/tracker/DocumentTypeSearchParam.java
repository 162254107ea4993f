package io.toro.integrate.tracker;

import com.google.auto.value.AutoValue;

import org.jspecify.annotations.Nullable;

/**
 * Narrows a document type listing; a null name matches every type.
 */
@AutoValue
public abstract class DocumentTypeSearchParam {

    public abstract @Nullable String name();

    public static DocumentTypeSearchParam of(@Nullable String name) {
        return new AutoValue_DocumentTypeSearchParam(name);
    }
}
