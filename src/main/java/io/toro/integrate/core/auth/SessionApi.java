package io.toro.integrate.core.auth;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.util.Optional;

public interface SessionApi {

    /**
     * The caller's own session.
     */
    Session getSession();

    Optional<Session> getSession(String id);

    /**
     * The first page of sessions, as large as the server gives.
     */
    default Page<Session> getSessions() {
        return getSessions(Pageable.of(0, Integer.MAX_VALUE));
    }

    Page<Session> getSessions(Pageable pageable);

    boolean logoutSession(String id);

    /**
     * Ends the caller's own session.
     */
    boolean logout();
}
