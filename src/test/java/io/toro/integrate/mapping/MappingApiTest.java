/*
 * Checks that validMapping answers true for well-formed mapping JSON and false for a truncated
 * one, rather than throwing.
 */
package io.toro.integrate.mapping;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.integrate.ServerTest;

import org.junit.jupiter.api.Test;

class MappingApiTest extends ServerTest {

    @Test
    void validAndInvalidMappings() {
        assertTrue(client.mapping().validMapping("{\"from\": \"a\", \"to\": \"b\"}"));
        assertFalse(client.mapping().validMapping("{\"from\": "));
    }
}
