package io.toro.integrate.tracker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.auto.value.AutoValue;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A document that the server tracks. A search hit comes without its states, logs and properties.
 */
@AutoValue
@JsonDeserialize(builder = AutoValue_Document.Builder.class)
public abstract class Document {

    Document() {
    }

    public abstract String internalId();

    public abstract @Nullable Set<State> states();

    public abstract @Nullable List<String> logs();

    public abstract @Nullable Map<String, String> properties();

    public abstract Builder toBuilder();

    @AutoValue.Builder
    @JsonPOJOBuilder(withPrefix = "")
    public abstract static class Builder {

        public abstract Builder internalId(String internalId);

        public abstract Builder states(Set<State> states);

        public abstract Builder logs(List<String> logs);

        public abstract Builder properties(Map<String, String> properties);

        public abstract Document build();
    }

    /**
     * A kind of document.
     */
    @AutoValue
    public abstract static class Type {

        @JsonProperty
        public abstract String id();

        @JsonProperty
        public abstract String name();

        @JsonCreator
        public static Type create(@JsonProperty("id") String id, @JsonProperty("name") String name) {
            return new AutoValue_Document_Type(id, name);
        }
    }

    /**
     * A step that the document went through, with the content it had there.
     */
    @AutoValue
    public abstract static class State {

        State() {
        }

        public abstract String id();

        /**
         * Writes the content that the document had in this state. Only a state of a document that
         * the TrackerApi fetched can: it asks the server.
         */
        public void writeContent(OutputStream outputStream) throws IOException {
            throw new UnsupportedOperationException("Only a state fetched from the server writes its content");
        }

        @JsonCreator
        static State create(@JsonProperty("id") String id) {
            return new AutoValue_Document_State(id);
        }
    }
}
