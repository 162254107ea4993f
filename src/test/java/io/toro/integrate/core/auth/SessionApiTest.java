/*
 * Checks the client's session calls against a test server started fresh for each test, where admin
 * and operator each sign in through their own client. The tests cover lazily fetched statistics,
 * lookup by id, paging the session list, logging sessions out, caching the current session and a
 * rejected sign-in. logouts counts each run of the logout hook that ServerTest gives every client.
 */
package io.toro.integrate.core.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.integrate.ServerTest;
import io.toro.integrate.core.AuthenticationException;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SessionApiTest extends ServerTest {

    /**
     * Ids in the server's order, which the paging check below relies on.
     */
    private List<String> sessionIds() {
        return client.sessions().getSessions().stream().map(Session::id).collect(Collectors.toList());
    }

    @Test
    void currentSessionFetchesItsStatisticsOnFirstUse() {
        final Session session = client.sessions().getSession();
        // The session's own request, then the statistics request.
        assertEquals(2, session.statistics().requests());
        // The second read gives the same count, so the statistics are fetched once and then kept.
        assertEquals(2, session.statistics().requests());
    }

    @Test
    void sessionById() {
        // Signing in a second client opens the operator's session, which the admin client can then
        // look up by id.
        final String operator = client("operator", "operator").sessions().getSession().id();
        assertEquals(operator, client.sessions().getSession(operator).get().id());
    }

    @Test
    void listsTheSessionsOfEverySignedInUser() {
        final String operator = client("operator", "operator").sessions().getSession().id();
        final String admin = client.sessions().getSession().id();
        // Both lists are sorted, since order is not what this check is about.
        assertEquals(List.of(admin, operator).stream().sorted().collect(Collectors.toList()),
                sessionIds().stream().sorted().collect(Collectors.toList()));
        // Page 1 of size 1 is the second session, while the total still counts both.
        final Page<Session> second = client.sessions().getSessions(Pageable.of(1, 1));
        assertEquals(2, second.total());
        assertEquals(List.of(sessionIds().get(1)), second.stream().map(Session::id).collect(Collectors.toList()));
    }

    @Test
    void logsOutAnotherSessionById() {
        final String operator = client("operator", "operator").sessions().getSession().id();
        // The first logout succeeds and removes the session; a second logout on the same id
        // answers false rather than throwing.
        assertTrue(client.sessions().logoutSession(operator));
        assertFalse(sessionIds().contains(operator));
        assertFalse(client.sessions().logoutSession(operator));
    }

    @Test
    void logoutEndsTheCurrentSession() {
        final String id = client("admin", "admin").sessions().getSession().id();
        assertTrue(client.sessions().logout());
        // logout() runs the hook exactly once.
        assertEquals(1, logouts.get());
        assertFalse(sessionIds().contains(id));
        // After logout the client throws IllegalStateException instead of signing in again.
        assertThrows(IllegalStateException.class, client.sessions()::getSession);
    }

    @Test
    void cachesTheCurrentSessionUntilTheDurationChanges() {
        final Session first = client.sessions().getSession();
        // A second call within the cache duration gives back the very same object.
        assertSame(first, client.sessions().getSession());
        // Changing the duration drops the cached session, so the next call fetches a new one.
        client.sessions().setSessionCacheDuration(1, TimeUnit.MINUTES);
        assertNotSame(first, client.sessions().getSession());
    }

    @Test
    void rejectedCredentialsEndTheSession() {
        // A wrong password makes the first fetch throw AuthenticationException and run the logout
        // hook once. The client then stays signed out, so later fetches throw
        // IllegalStateException.
        final CachingSessionApi sessions = client("admin", "wrong").sessions();
        assertThrows(AuthenticationException.class, sessions::getSession);
        assertEquals(1, logouts.get());
        assertThrows(IllegalStateException.class, sessions::getSession);
    }
}
