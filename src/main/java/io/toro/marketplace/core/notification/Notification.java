/*
 * Maps a marketplace notification's JSON to an immutable value carrying only its id.
 */
package io.toro.marketplace.core.notification;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * A notification from the marketplace.
 */
@AutoValue
public abstract class Notification {

    public abstract Long id();

    /**
     * Jackson builds through this factory; JSON without an id fails, since AutoValue rejects a
     * null id.
     */
    @JsonCreator
    static Notification create(@JsonProperty("id") Long id) {
        return new AutoValue_Notification(id);
    }
}
