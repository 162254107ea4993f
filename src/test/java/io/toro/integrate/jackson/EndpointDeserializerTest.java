/*
 * Checks that IntegrateModule lets Jackson read a BasicEndpoint, including how null and absent
 * properties come out.
 */
package io.toro.integrate.jackson;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.toro.integrate.core.endpoint.BasicEndpoint;
import io.toro.integrate.core.endpoint.Endpoint;

import java.util.Map;

import org.junit.jupiter.api.Test;

class EndpointDeserializerTest {
    private final ObjectMapper mapper = new ObjectMapper().registerModule(new IntegrateModule());

    /**
     * Wraps the given fragment, which must start with its own comma or be empty, in an endpoint's
     * fixed fields.
     */
    private BasicEndpoint read(String properties) throws Exception {
        return mapper.readValue("{\"name\": \"poll\", \"service\": \"ftp\", \"enabled\": true, \"modifiable\": false, "
                + "\"status\": \"STARTED\"" + properties + "}", BasicEndpoint.class);
    }

    @Test
    void readsAnEndpoint() throws Exception {
        assertEquals(BasicEndpoint.builder().name("poll").service("ftp").enabled(true).modifiable(false)
                .status(Endpoint.Status.STARTED).properties(Map.of("host", "localhost")).build(),
                read(", \"properties\": {\"host\": \"localhost\"}"));
    }

    @Test
    void aNullPropertyIsEmptyAndNoPropertiesAreNone() throws Exception {
        // A null property value reads as an empty string, and with no properties key the map is
        // empty rather than null.
        assertEquals(Map.of("password", ""), read(", \"properties\": {\"password\": null}").properties());
        assertEquals(Map.of(), read("").properties());
    }
}
