/*
 * Wraps another SessionApi so that only the current-session lookup is cached for a time window,
 * five minutes unless changed, while every other call goes straight to the delegate. getSession()
 * reads from a Guava expiring supplier whose source is get(), which asks the delegate. A
 * credentials-rejected event swaps that supplier for this object itself, so each later lookup
 * reaches the delegate. Setting the duration again builds a new supplier, which drops any cached
 * session and also restarts caching after a rejection.
 */
package io.toro.integrate.core.auth;

import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.Subscribe;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.CredentialsRejectedEvent;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Caches the current session for a configurable duration; all other calls go to the delegate.
 */
public class CachingSessionApi implements SessionApi, Supplier<Session> {
    private final SessionApi delegate;
    /**
     * Holds either the expiring supplier or this object. It is replaced as a whole and never
     * changed in place.
     */
    private Supplier<Session> sessionCall;

    public CachingSessionApi(SessionApi sessionApi) {
        this.delegate = Preconditions.checkNotNull(sessionApi, "null delegate");
        this.sessionCall = sessionCachingSupplier(5, TimeUnit.MINUTES);
    }

    public void setSessionCacheDuration(long duration, TimeUnit timeUnit) {
        sessionCall = sessionCachingSupplier(duration, timeUnit);
    }

    /**
     * The uncached source behind the expiring supplier, so a caller using this object as a
     * Supplier bypasses the cache.
     */
    @Override
    public Session get() {
        return delegate.getSession();
    }

    @Override
    public Session getSession() {
        return sessionCall.get();
    }

    @Override
    public Optional<Session> getSession(String id) {
        return delegate.getSession(id);
    }

    @Override
    public Page<Session> getSessions() {
        return delegate.getSessions();
    }

    @Override
    public Page<Session> getSessions(Pageable pageable) {
        return delegate.getSessions(pageable);
    }

    @Override
    public boolean logoutSession(String id) {
        return delegate.logoutSession(id);
    }

    @Override
    public boolean logout() {
        return delegate.logout();
    }

    @Subscribe
    public void onCredentialsRejected(CredentialsRejectedEvent ce) throws Exception {
        // Stop caching: every call goes straight to the delegate.
        this.sessionCall = this;
    }

    private Supplier<Session> sessionCachingSupplier(long duration, TimeUnit timeUnit) {
        // Each call returns a fresh supplier with an empty cache, so the first getSession() after
        // it reaches the delegate.
        return Suppliers.memoizeWithExpiration(this::get, duration, timeUnit);
    }
}
