package io.toro.integrate.core;

/**
 * The server has nothing at the address asked for.
 */
public class ResourceNotFoundException extends ApiServiceException {

    public ResourceNotFoundException(String message) {
        super(message);
    }
}
