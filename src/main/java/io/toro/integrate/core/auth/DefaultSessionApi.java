/*
 * Calls a Retrofit-generated HTTP session interface, blocks on its futures, and turns failed
 * responses into exceptions through the supplied parser. Each session it returns is a cglib
 * subclass of Session whose interceptor fetches statistics with a separate call on first use. An
 * active flag starts true and is cleared by logout, by an authentication failure while fetching a
 * session, or by a credentials-rejected event, after which getSession() fails its state check. The
 * logout callback runs on every logout() call, whether or not a server call is made.
 */
package io.toro.integrate.core.auth;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import io.toro.common.data.DefaultPage;
import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.ApiServiceException;
import io.toro.integrate.core.AuthenticationException;
import io.toro.integrate.core.CredentialsRejectedEvent;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Provides access to the current session and other sessions.
 */
public class DefaultSessionApi implements SessionApi {
    private static final Logger logger = LoggerFactory.getLogger(SessionApi.class);

    private final HttpSessionApi api;
    /**
     * True until logout or rejected credentials; nothing in this class sets it back to true.
     */
    private final AtomicBoolean active;
    private final Runnable logoutCallback;
    private final BiFunction<Response, Throwable, ApiServiceException> exceptionParser;
    /**
     * Creates a new instance of session apis.
     *
     * @param retrofit        The http retrofit instance.
     * @param exceptionParser the exception parser.
     * @param logoutCallback  run after logout; may be null.
     */
    public DefaultSessionApi(final Retrofit retrofit,
                             final BiFunction<Response, Throwable, ApiServiceException> exceptionParser,
                             Runnable logoutCallback) {
        Preconditions.checkNotNull(retrofit, "null retrofit");
        this.api = retrofit.create(HttpSessionApi.class);
        this.active = new AtomicBoolean(true);
        this.exceptionParser = Preconditions.checkNotNull(exceptionParser, "null ExceptionParser");
        // A null callback becomes a no-op so logout() can run it without a check.
        this.logoutCallback = logoutCallback != null ? logoutCallback : () -> {};

    }

    @Override
    public Session getSession() {
        Preconditions.checkState(active.get(), "Session is no longer active");
        // The literal id "current" is sent in place of a session id; an empty result becomes an
        // IllegalStateException.
        return getSession("current").orElseThrow(
            () -> new IllegalStateException("Unable to fetch current session"));
    }

    @Override
    public Optional<Session> getSession(String id) {
        try {
            final Session session = api
                .getSession(id).handle((response, ex) -> {
                    if (response != null && response.isSuccessful()) {
                        return createProxy(response.body());
                    }
                    throw exceptionParser.apply(response, ex);
                }).get();
            return Optional.ofNullable(session);
        } catch (InterruptedException | ExecutionException e) {
            // An AuthenticationException from the parser marks this object inactive and is
            // rethrown unwrapped; any other failure, including an interrupt, is wrapped in
            // ApiServiceException.
            if (e.getCause() instanceof AuthenticationException) {
                active.set(false);
                throw (AuthenticationException) e.getCause();
            }
            throw new ApiServiceException("Unable to fetch active session", e);
        }
    }

    @Override
    public Page<Session> getSessions(Pageable pageable) {
        try {
            // Page number and size go straight to the HTTP call, and each returned item is wrapped
            // in its own statistics proxy.
            return api.getSessions(pageable.getPageNumber(), pageable.getPageSize()).handle((response, ex)->{
                if(response != null && response.isSuccessful()){
                    final PaginatedSession page = response.body();
                    final List<Session> sessions = page.items().stream().map(this::createProxy).collect(Collectors.toList());
                    return new DefaultPage<>(sessions, page.toPageable(), page.totalResults());
                }
                throw exceptionParser.apply(response, ex);
            }).get();

        } catch (InterruptedException | ExecutionException e) {
            // Any failure, including an interrupt, yields an empty page rather than an exception,
            // so callers see the same result as for no sessions.
            logger.debug("Failed to fetch sessions from server", e);
            return Page.empty();
        }
    }

    @Override
    public boolean logoutSession(String id) {
        try {
            // Success is judged only by the future completing without exception; the value it
            // holds is not inspected.
            api.logout(id).get();
            return true;
        } catch (InterruptedException | ExecutionException e) {
            logger.debug("Unable to logout session {}", id, e);
            return false;
        }
    }

    @Override
    public boolean logout() {
        // Already inactive: skip the server call, but still run the callback and report true.
        if (!active.get()) {
            logoutCallback.run();
            return true;
        }
        final boolean result = logoutSession("current");
        // Cleared after the server call whatever its result, so a failed logout still leaves this
        // object inactive.
        active.compareAndSet(true, false);
        logoutCallback.run();
        return result;
    }

    @Subscribe
    public void onCredentialsRejected(CredentialsRejectedEvent ce) throws Exception {
        // Clearing the flag first makes logout() take its early branch: no server call, only the
        // callback.
        active.set(false);
        logout();
    }

    /**
     * Creates a proxy that fetches the session's statistics from a separate endpoint
     * the first time statistics() is called on it.
     *
     * @param delegate The session to which the statistics will be fetched.
     */
    private Session createProxy(final Session delegate) {
        // create() with no arguments builds a runtime subclass of Session through its no-argument
        // constructor; every method call on the result goes to the interceptor.
        final Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(Session.class);
        enhancer.setCallback(new FetchStatistics(delegate));
        return (Session) enhancer.create();
    }

    /**
     * Forwards calls to the wrapped session; on the first call to statistics()
     * the statistics are fetched and the wrapped session is rebuilt with them.
     */
    private class FetchStatistics implements MethodInterceptor {
        private final String methodName;
        private final AtomicBoolean populated;

        private Session delegate;

        FetchStatistics(Session session) {
            this.delegate = session;
            methodName = "statistics";
            populated = new AtomicBoolean(false);
        }

        @Override
        public Object intercept(Object o, Method method, Object[] arguments, MethodProxy methodProxy) throws Throwable {
            // Matching is by method name only, so any method named statistics triggers the one
            // fetch.
            if (methodName.equals(method.getName()) && !populated.get()) {
                // The flag is set before the fetch, so if the fetch throws, later calls do not
                // retry and forward to the session without statistics.
                populated.set(true);
                final Session.Statistics statistics = api
                    .getSessionStatistics(delegate.id()).handle((response,ex)->{
                        if(response != null && response.isSuccessful()){
                            return response.body();
                        }
                        throw exceptionParser.apply(response, ex);
                    }).get();
                // The wrapped session is replaced by a rebuilt copy that carries the statistics;
                // all later calls go to that copy.
                delegate = delegate.toBuilder().statistics(statistics).build();
                return methodProxy.invoke(delegate, arguments);
            }
            // Every other method, and statistics after its first call, runs on the wrapped session
            // rather than on the proxy's own inherited state.
            return methodProxy.invoke(delegate, arguments);
        }
    }

}
