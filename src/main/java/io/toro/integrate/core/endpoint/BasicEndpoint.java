/*
 * AutoValue endpoint carrying only the shared fields. Its Builder gets every setter and build()
 * from Endpoint.Builder's self-typed generics, so chained calls keep returning
 * BasicEndpoint.Builder.
 */
package io.toro.integrate.core.endpoint;

import com.google.auto.value.AutoValue;

import java.util.Map;

/**
 * An endpoint with no settings beyond those that every endpoint has.
 */
@AutoValue
public abstract class BasicEndpoint implements Endpoint {

    public abstract String name();

    public abstract String service();

    public abstract boolean enabled();

    public abstract boolean modifiable();

    public abstract Status status();

    public abstract Map<String, String> properties();

    public static Builder builder() {
        return new AutoValue_BasicEndpoint.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder implements Endpoint.Builder<Builder, BasicEndpoint> {
    }
}
