package io.toro.integrate.core;

/**
 * The server rejected the credentials.
 */
public class AuthenticationException extends ApiServiceException {

    public AuthenticationException(String message) {
        super(message);
    }
}
