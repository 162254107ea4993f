/*
 * Checks the system calls against the test server. The calls covered are log download, head and
 * tail, logger listing, saving and deleting, log levels, thread lookup and stack traces, restart
 * and shutdown. The log data holds an old line on the START day and a newer line after the date
 * the download test asks from. The thread tests look up the JUnit thread itself, which the server
 * can see.
 */
package io.toro.integrate.core.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.common.data.Pageable;
import io.toro.integrate.ServerTest;
import io.toro.integrate.core.auth.Session;
import io.toro.integrate.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SystemApiTest extends ServerTest {
    /**
     * The old line's day, so head and tail from here see both lines.
     */
    private static final LocalDate START = LocalDate.of(2020, 1, 1);

    /**
     * JUnit 5 makes a new instance for each test by default, so this buffer starts empty every
     * time.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Test
    void downloadsLogsFromADate() {
        // Only lines from the given date on are written, so the old line is left out.
        client.system().downloadLogs(out, LocalDate.of(2021, 1, 1));
        assertTrue(out.toString().startsWith("2021-06-01T00:00:00 newer line\n"));
        assertFalse(out.toString().contains("old line"));
    }

    @Test
    void headOfLogs() {
        // Head takes the first count lines from the date and tail the last, so one line each picks
        // out the old and the newer line.
        client.system().headLogs(out, START, 1);
        assertEquals("2020-01-01T00:00:00 old line\n", out.toString());
    }

    @Test
    void tailOfLogs() {
        client.system().tailLogs(out, START, 1);
        assertEquals("2021-06-01T00:00:00 newer line\n", out.toString());
    }

    @Test
    void aCountOfZeroWritesNothing() {
        // A count of 0 writes nothing for either call, not the whole log.
        client.system().headLogs(out, START, 0);
        client.system().tailLogs(out, START, 0);
        assertEquals("", out.toString());
    }

    private List<Logger> loggers(String name) {
        // Filters by logger name and answers the first page's items.
        return client.system().getLogger(name, Pageable.of(0, 10)).content();
    }

    @Test
    void listsSavesAndDeletesLoggers() {
        assertEquals(List.of(Logger.create("root", "INFO")), loggers("root"));
        // Saving answers the logger as stored, here with its new level.
        assertEquals(Logger.create("root", "WARN"), client.system().saveLogger(Logger.create("root", "WARN")));
        assertEquals(List.of(Logger.create("root", "WARN")), loggers("root"));
        // Answers true when it removed a logger, and false the second time, when none is left
        // under that name.
        assertTrue(client.system().deleteLogger("root"));
        assertEquals(List.of(), loggers("root"));
        assertFalse(client.system().deleteLogger("root"));
    }

    @Test
    void logLevels() {
        // Uses containsAll, so the server may offer more levels than these three.
        assertTrue(client.system().getLogLevels().containsAll(List.of("DEBUG", "INFO", "WARN")));
    }

    @Test
    void searchesAndFetchesThreads() {
        // Fully qualified because this package's own Thread class, used for Thread::id, shadows
        // java.lang.Thread. The test thread is found by its name in state WAITING, the state it is
        // in while the call is in flight.
        final java.lang.Thread current = java.lang.Thread.currentThread();
        final List<Long> ids = client.system()
                .getThreads(ThreadSearchParam.of(current.getName(), java.lang.Thread.State.WAITING), Pageable.of(0, 100))
                .stream().map(Thread::id).collect(Collectors.toList());
        assertEquals(List.of(current.getId()), ids);
        assertEquals(current.getId(), client.system().getThread(current.getId()).get().id());
        // -1 is no thread's id, so the lookup is empty rather than an error.
        assertTrue(client.system().getThread(-1L).isEmpty());
    }

    @Test
    void printsAThreadsStackTraceFromTheServer() throws Exception {
        // The trace is the server's view of this very thread, so it names this method.
        client.system().getThread(java.lang.Thread.currentThread().getId()).get().printStackTrace(out);
        assertTrue(out.toString().contains("printsAThreadsStackTraceFromTheServer"), out.toString());
    }

    /**
     * After a restart, sessions take time to show again. This asks up to 50 times, 100 ms apart,
     * about 5 seconds in all, and answers an empty list if none appear.
     */
    private List<String> sessionIdsOnceUp() throws InterruptedException {
        for (int tries = 0; tries < 50; tries++) {
            final List<String> ids = client.sessions().getSessions().stream().map(Session::id).collect(Collectors.toList());
            if (!ids.isEmpty()) {
                return ids;
            }
            java.lang.Thread.sleep(100);
        }
        return List.of();
    }

    @Test
    void restartEndsEverySession() throws Exception {
        final String before = client.sessions().getSession().id();
        // The old session does not survive; the one session seen afterwards is a new one, opened
        // by the client's next call.
        client.system().restart();
        final List<String> after = sessionIdsOnceUp();
        assertEquals(1, after.size());
        assertFalse(after.contains(before));
    }

    @Test
    void shutdownStopsTheServer() throws Exception {
        client.system().shutdown();
        // Gives the shutdown time to take effect; after it, getLogLevels answers an empty list
        // instead of throwing.
        java.lang.Thread.sleep(200);
        assertTrue(client.system().getLogLevels().isEmpty());
    }
}
