package io.toro.integrate.core;

/**
 * Posted on the client's event bus whenever the server answers 401.
 */
public class CredentialsRejectedEvent {
}
