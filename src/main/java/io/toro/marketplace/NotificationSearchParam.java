/*
 * Holds a notification filter as an immutable AutoValue value. Every part is nullable, so a fresh
 * builder builds a filter with nothing set.
 */
package io.toro.marketplace;

import com.google.auto.value.AutoValue;

import org.jspecify.annotations.Nullable;

/**
 * Narrows a notification listing; an unset part matches every notification.
 */
@AutoValue
public abstract class NotificationSearchParam {

    public abstract @Nullable String name();

    public abstract @Nullable String applicationName();

    public abstract @Nullable String organizationName();

    /**
     * A Boolean rather than boolean, so null leaves viewing state out, while false matches only
     * notifications not yet viewed.
     */
    public abstract @Nullable Boolean viewed();

    /**
     * Needs no setter calls before build(), since no part is required.
     */
    public static Builder builder() {
        return new AutoValue_NotificationSearchParam.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder name(String name);

        public abstract Builder applicationName(String applicationName);

        public abstract Builder organizationName(String organizationName);

        public abstract Builder viewed(Boolean viewed);

        public abstract NotificationSearchParam build();
    }
}
