package io.toro.integrate.core.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.auto.value.AutoValue;

import org.jspecify.annotations.Nullable;

/**
 * A signed-in user's session on the server.
 */
@AutoValue
@JsonDeserialize(builder = AutoValue_Session.Builder.class)
public abstract class Session {

    Session() {
    }

    public abstract String id();

    /**
     * Absent from the session's own JSON: the server sends it from a separate endpoint.
     */
    public abstract @Nullable Statistics statistics();

    public abstract Builder toBuilder();

    @AutoValue.Builder
    @JsonPOJOBuilder(withPrefix = "")
    public abstract static class Builder {

        public abstract Builder id(String id);

        public abstract Builder statistics(Statistics statistics);

        public abstract Session build();
    }

    /**
     * What the server counted for a session.
     */
    @AutoValue
    public abstract static class Statistics {

        /**
         * The requests that the session made.
         */
        public abstract long requests();

        @JsonCreator
        static Statistics create(@JsonProperty("requests") long requests) {
            return new AutoValue_Session_Statistics(requests);
        }
    }
}
