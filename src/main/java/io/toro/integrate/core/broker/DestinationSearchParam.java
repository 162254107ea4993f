/*
 * Holds two nullable filters. typeAsString gives the lowercase wire form, so QUEUE becomes "queue"
 * and a null type stays null, which Retrofit leaves out of a query.
 */
package io.toro.integrate.core.broker;

import com.google.auto.value.AutoValue;

import org.jspecify.annotations.Nullable;

/**
 * Narrows a destination listing; a null part matches every destination.
 */
@AutoValue
public abstract class DestinationSearchParam {

    public abstract @Nullable String name();

    public abstract Destination.@Nullable Type type();

    public @Nullable String typeAsString() {
        return type() == null ? null : type().value();
    }

    public static DestinationSearchParam of(@Nullable String name, Destination.@Nullable Type type) {
        return new AutoValue_DestinationSearchParam(name, type);
    }
}
