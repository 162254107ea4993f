/*
 * Gives EndpointDeserializer BasicEndpoint's class and returns a new builder from each
 * createBuilder call.
 */
package io.toro.integrate.jackson;

import io.toro.integrate.core.endpoint.BasicEndpoint;

class BasicEndpointDeserializer extends EndpointDeserializer<BasicEndpoint.Builder, BasicEndpoint> {

    BasicEndpointDeserializer() {
        super(BasicEndpoint.class);
    }

    @Override
    BasicEndpoint.Builder createBuilder() {
        return BasicEndpoint.builder();
    }
}
