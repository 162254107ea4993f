/*
 * Jackson module that routes BasicEndpoint to BasicEndpointDeserializer; ApiClient registers it on
 * the mapper behind every Retrofit response.
 */
package io.toro.integrate.jackson;

import com.fasterxml.jackson.databind.module.SimpleModule;

import io.toro.integrate.core.endpoint.BasicEndpoint;

/**
 * Reads the server's endpoints.
 */
public class IntegrateModule extends SimpleModule {

    public IntegrateModule() {
        super("IntegrateModule");
        addDeserializer(BasicEndpoint.class, new BasicEndpointDeserializer());
    }
}
