/*
 * Checks how ExceptionParser turns a failed call into an ApiServiceException. With only a
 * transport failure, the failure becomes the cause. With an error response, the status picks the
 * subclass.
 */
package io.toro.integrate.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.jupiter.api.Test;

import retrofit2.Response;

class ExceptionParserTest {
    private final ExceptionParser parser = new ExceptionParser();

    /**
     * Builds an error response with a plain-text body, so the message check can see the body text.
     */
    private static Response<?> error(int code) {
        return Response.error(code, ResponseBody.create(MediaType.parse("text/plain"), "it broke"));
    }

    @Test
    void noResponseKeepsTheFailure() {
        final IOException failure = new IOException("refused");
        // With no response, the failure itself becomes the cause of a plain ApiServiceException,
        // not a subclass.
        final ApiServiceException parsed = parser.apply(null, failure);
        assertEquals(ApiServiceException.class, parsed.getClass());
        assertSame(failure, parsed.getCause());
    }

    @Test
    void statusesGiveTheirExceptions() {
        assertTrue(parser.apply(error(401), null) instanceof AuthenticationException);
        final ApiServiceException notFound = parser.apply(error(404), null);
        assertTrue(notFound instanceof ResourceNotFoundException);
        // The 404 subclass carries no cause, since no exception was passed.
        assertNull(notFound.getCause());
        // A status with no subclass of its own, such as 500, gives a message made of the status
        // and the body text.
        final ApiServiceException other = parser.apply(error(500), null);
        assertEquals(ApiServiceException.class, other.getClass());
        assertEquals("Server answered 500: it broke", other.getMessage());
    }
}
