/*
 * Sets up one user's access to the server. A single OkHttp client adds the Basic Authorization
 * header to every request and watches for 401 answers, and Retrofit parses bodies through Jackson.
 * Every API object shares that Retrofit instance and one ExceptionParser. A 401 posts a
 * CredentialsRejectedEvent on a private EventBus, and only the plain and the caching session APIs
 * are registered on it.
 */
package io.toro.integrate;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.EventBus;

import io.toro.integrate.core.CredentialsRejectedEvent;
import io.toro.integrate.core.ExceptionParser;
import io.toro.integrate.core.auth.CachingSessionApi;
import io.toro.integrate.core.auth.DefaultSessionApi;
import io.toro.integrate.core.broker.BrokerApi;
import io.toro.integrate.core.broker.DefaultBrokerApi;
import io.toro.integrate.core.system.DefaultSystemApi;
import io.toro.integrate.core.system.SystemApi;
import io.toro.integrate.jackson.IntegrateModule;
import io.toro.integrate.mapping.DefaultMappingApi;
import io.toro.integrate.mapping.MappingApi;
import io.toro.integrate.marketplace.DefaultMarketplaceApi;
import io.toro.integrate.marketplace.MarketplaceApi;
import io.toro.integrate.tracker.DefaultTrackerApi;
import io.toro.integrate.tracker.TrackerApi;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Reaches the server's APIs as one user. Every request carries the user's credentials; when the
 * server rejects them, the session APIs learn of it.
 */
public class ApiClient {
    /**
     * Typed as the caching wrapper rather than an interface, so callers reach its extra behaviour;
     * the plain DefaultSessionApi is reachable only through it.
     */
    private final CachingSessionApi sessions;
    private final BrokerApi broker;
    private final SystemApi system;
    private final MappingApi mapping;
    private final MarketplaceApi marketplace;
    private final TrackerApi tracker;

    /**
     * @param baseUrl        the server's API address, ending in a slash.
     * @param logoutCallback run after logout and when the server rejects the credentials; may be null.
     */
    public ApiClient(String baseUrl, String username, String password, Runnable logoutCallback) {
        final EventBus eventBus = new EventBus();
        // Encoded once here, so a password change needs a new ApiClient.
        final String credentials = Credentials.basic(username, password);
        final OkHttpClient http = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    // header() replaces any Authorization header the request already had.
                    final okhttp3.Response response = chain.proceed(
                            chain.request().newBuilder().header("Authorization", credentials).build());
                    // The response is still returned after the event, so Retrofit also sees the
                    // 401, which ExceptionParser turns into an AuthenticationException.
                    if (response.code() == 401) {
                        eventBus.post(new CredentialsRejectedEvent());
                    }
                    return response;
                })
                .build();
        final ObjectMapper mapper = new ObjectMapper()
                .registerModule(new IntegrateModule())
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(http)
                .addConverterFactory(JacksonConverterFactory.create(mapper))
                .build();
        final ExceptionParser exceptionParser = new ExceptionParser();

        // The callback may be null and is handed on without a check.
        final DefaultSessionApi sessionApi = new DefaultSessionApi(retrofit, exceptionParser, logoutCallback);
        this.sessions = new CachingSessionApi(sessionApi);
        // Both session objects subscribe, so each one hears of a rejected credential.
        eventBus.register(sessionApi);
        eventBus.register(sessions);
        this.broker = new DefaultBrokerApi(retrofit, exceptionParser);
        this.system = new DefaultSystemApi(retrofit, exceptionParser);
        this.mapping = new DefaultMappingApi(retrofit, exceptionParser);
        this.marketplace = new DefaultMarketplaceApi(retrofit, exceptionParser);
        this.tracker = new DefaultTrackerApi(retrofit, exceptionParser);
    }

    public CachingSessionApi sessions() {
        return sessions;
    }

    public BrokerApi broker() {
        return broker;
    }

    public SystemApi system() {
        return system;
    }

    public MappingApi mapping() {
        return mapping;
    }

    public MarketplaceApi marketplace() {
        return marketplace;
    }

    public TrackerApi tracker() {
        return tracker;
    }
}
