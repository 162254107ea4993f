package io.toro.marketplace.core.market;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.auto.value.AutoValue;

import java.util.List;

/**
 * An item that the marketplace offers for install, in the versions it has.
 */
@AutoValue
public abstract class MarketItem {

    public abstract String id();

    public abstract Type type();

    public abstract List<String> versions();

    @JsonCreator
    static MarketItem create(
            @JsonProperty("id") String id,
            @JsonProperty("type") Type type,
            @JsonProperty("versions") List<String> versions) {
        return new AutoValue_MarketItem(id, type, versions);
    }

    public enum Type {
        API_SCHEMA("api-schema"),
        SCRIPT("script"),
        /**
         * A whole package: it installs as itself, so it takes no target package.
         */
        PACKAGE("package");

        private final String key;

        Type(String key) {
            this.key = key;
        }

        @JsonValue
        public String getKey() {
            return key;
        }
    }
}
