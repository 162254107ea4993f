/*
 * Checks the broker calls against the test server: finding destinations by name and type, and
 * sending text, bytes and streams to a queue. server.received lists what a destination got. Each
 * message appears as its content type and body joined by a space, with null where no type was
 * sent.
 */
package io.toro.integrate.core.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.common.data.Pageable;
import io.toro.integrate.ServerTest;
import io.toro.integrate.core.ApiServiceException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class BrokerApiTest extends ServerTest {

    /**
     * Looks the queue up on each call; get() throws NoSuchElementException if the server has no
     * such destination.
     */
    private Destination orders() {
        return client.broker().getDestination("queue://orders").get();
    }

    @Test
    void listsDestinationsByNameAndType() {
        // A topic and a queue both carry the name orders, so the type filter keeps only the topic.
        assertEquals(List.of("topic://orders"), client.broker()
                .getDestinations(DestinationSearchParam.of("orders", Destination.Type.TOPIC), Pageable.of(0, 10))
                .stream().map(Destination::qualifiedName).collect(Collectors.toList()));
        assertEquals(Destination.Type.QUEUE, orders().type());
        assertTrue(client.broker().getDestination("queue://missing").isEmpty());
    }

    @Test
    void sendsAString() {
        // A string goes as UTF-8 plain text.
        client.broker().sendString(orders(), "hello");
        assertEquals(List.of("text/plain; charset=utf-8 hello"), server.received("queue://orders"));
    }

    @Test
    void sendsBytes() {
        // Bytes go with no content type, which shows as null.
        client.broker().sendBytes(orders(), "bytes".getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("null bytes"), server.received("queue://orders"));
    }

    @Test
    void sendsAStreamWithOrWithoutAContentType() {
        client.broker().sendObject(orders(), new ByteArrayInputStream("{}".getBytes(StandardCharsets.UTF_8)), "application/json");
        // A null content type sends the stream untyped, as with bytes.
        client.broker().sendObject(orders(), new ByteArrayInputStream("raw".getBytes(StandardCharsets.UTF_8)), null);
        assertEquals(List.of("application/json {}", "null raw"), server.received("queue://orders"));
    }

    @Test
    void sendingToAnUnknownDestinationThrows() {
        // Built by hand, since the server has no such queue to fetch; sending to it fails with
        // ApiServiceException.
        final Destination missing = Destination.create("missing", "queue://missing", Destination.Type.QUEUE);
        assertThrows(ApiServiceException.class, () -> client.broker().sendString(missing, "lost"));
    }
}
