package io.toro.integrate;

import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.StandInServer;

/**
 * Starts the stand-in server on a free port with the tests' data for each test, and a client on it.
 */
public abstract class ServerTest {
    protected final AtomicInteger logouts = new AtomicInteger();
    protected StandInServer server;
    protected ApiClient client;

    @BeforeEach
    void startServer() throws Exception {
        server = StandInServer.start(0, Paths.get(ServerTest.class.getResource("/data.json").toURI()));
        client = client("admin", "admin");
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    protected ApiClient client(String username, String password) {
        return new ApiClient("http://localhost:" + server.port() + "/api/", username, password, logouts::incrementAndGet);
    }
}
