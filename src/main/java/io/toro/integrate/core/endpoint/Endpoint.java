package io.toro.integrate.core.endpoint;

import java.util.Map;

/**
 * An endpoint of the server: a named instance of a service, with its settings.
 */
public interface Endpoint {

    enum Status {
        STARTED,
        STOPPED
    }

    interface Builder<B extends Builder<B, E>, E extends Endpoint> {

        B name(String name);

        B service(String service);

        B enabled(boolean enabled);

        B modifiable(boolean modifiable);

        B status(Status status);

        B properties(Map<String, String> properties);

        E build();
    }
}
