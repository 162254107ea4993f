/*
 * Immutable broker destination, read from JSON through create. Its Type enum goes over the wire as
 * lowercase strings.
 */
package io.toro.integrate.core.broker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.auto.value.AutoValue;

/**
 * A queue or topic of the server's message broker.
 */
@AutoValue
public abstract class Destination {

    public abstract String name();

    public abstract String qualifiedName();

    public abstract Type type();

    @JsonCreator
    static Destination create(
            @JsonProperty("name") String name,
            @JsonProperty("qualifiedName") String qualifiedName,
            @JsonProperty("type") Type type) {
        return new AutoValue_Destination(name, qualifiedName, type);
    }

    public enum Type {
        QUEUE("queue"),
        TOPIC("topic");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        @JsonValue
        public String value() {
            return value;
        }
    }
}
