/*
 * Talks to a marketplace service over a Retrofit-created interface: it searches items, installs
 * one with a config checked against the item type, and lists notifications or marks them read.
 * Each operation has an async form that turns a failed or non-2xx reply into the injected parser's
 * exception, and a blocking form that waits on it. The blocking reads (search, notifications, mark
 * read) log at debug and return an empty result on failure. Install instead rethrows as
 * ApiServiceException. pageFunction converts the server's paginated search reply into a Page.
 */
package io.toro.integrate.marketplace;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import io.toro.common.data.DefaultPage;
import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.ApiServiceException;
import io.toro.marketplace.ApiSchemaInstallConfig;
import io.toro.marketplace.InstallConfig;
import io.toro.marketplace.NotificationSearchParam;
import io.toro.marketplace.PaginatedNotification;
import io.toro.marketplace.ScriptInstallConfig;
import io.toro.marketplace.core.market.MarketItem;
import io.toro.marketplace.core.notification.Notification;
import io.toro.marketplace.core.response.Paginated;
import io.toro.marketplace.core.response.PaginatedToPage;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;
import retrofit2.Retrofit;

public class DefaultMarketplaceApi implements MarketplaceApi {
    private static final Logger logger = LoggerFactory.getLogger(DefaultMarketplaceApi.class);
    private final HttpMarketplaceApi api;
    private final BiFunction<Response, Throwable, ApiServiceException> exceptionParser;
    /**
     * Created once in the constructor and reused for every search reply.
     */
    private final Function<Paginated<MarketItem>, Page<MarketItem>> pageFunction;

    public DefaultMarketplaceApi(
            final Retrofit retrofit,
            final BiFunction<Response, Throwable, ApiServiceException> exceptionParser) {
        Preconditions.checkNotNull(retrofit, "null retrofit");
        this.api = retrofit.create(HttpMarketplaceApi.class);
        this.exceptionParser = Preconditions.checkNotNull(exceptionParser, "null exceptionParser");
        this.pageFunction = new PaginatedToPage<>();
    }

    /**
     * The "none" config skips the check entirely; only API_SCHEMA and SCRIPT items require a
     * matching config class, and any other type accepts any config. A mismatch throws
     * IllegalArgumentException: for example, a SCRIPT item given an ApiSchemaInstallConfig yields
     * a message ending "Expecting 'ScriptInstallConfig' but got 'ApiSchemaInstallConfig'."
     */
    static void checkConfigTypeForMarketItem(
            final MarketItem.Type type,
            final InstallConfig config) {

        if (InstallConfig.none().equals(config)) {
            return;
        }

        // The actual config class name is joined in directly, so checkArgument fills only the two
        // %s slots, which hold the type and the expected class.
        final String messageTpl = "Incorrect config type used for '%s'. Expecting '%s' but got '" +
                config.getClass().getSimpleName() + "'.";

        switch (type) {
            case API_SCHEMA:
                Preconditions.checkArgument(
                        config instanceof ApiSchemaInstallConfig,
                        messageTpl,
                        type, ApiSchemaInstallConfig.class.getSimpleName());
                break;
            case SCRIPT:
                Preconditions.checkArgument(
                        config instanceof ScriptInstallConfig,
                        messageTpl,
                        type, ScriptInstallConfig.class.getSimpleName());
                break;
        }
    }

    @Override
    public Page<MarketItem> searchItems(
            final String q,
            final MarketItem.Type type,
            final Pageable pageable) {

        try {
            // Any failure, including the parser's exception, is logged at debug and reported as an
            // empty page, so callers cannot tell an error from a search with no matches.
            return searchItemsAsync(q, type, pageable).get();
        } catch (InterruptedException | ExecutionException e) {
            logger.debug("Failed to fetch market items (q={}, type={})", q, type, e);
            return Page.empty();
        }
    }

    @Override
    public CompletableFuture<Page<MarketItem>> searchItemsAsync(
            final String q,
            final MarketItem.Type type,
            final Pageable pageable) {

        // A null type is sent as an empty type string; the page number and size come straight from
        // pageable.
        final String t = type == null ? "" : type.getKey();
        return api.searchItems(q, t, pageable.getPageNumber(), pageable.getPageSize())
                .handle((response, ex) -> {
                    if (response == null || !response.isSuccessful()) {
                        throw exceptionParser.apply(response, ex);
                    }

                    return pageFunction.apply(response.body());
                });
    }

    @Override
    public void installItem(
            final String id,
            final String version,
            final MarketItem.Type type,
            final InstallConfig config) {
        try {
            installItemAsync(id, version, type, config).get();
        } catch (InterruptedException ex) {
            // An interrupt is reported with the item id only, and no cause is attached.
            final String message = String.format("Failed to install item '%s' because request was interrupted", id);
            throw new ApiServiceException(message);
        } catch (ExecutionException ex) {
            // An ApiServiceException from the parser is rethrown unchanged; any other failure is
            // wrapped with the type, id, version and the root cause's message.
            if (ex.getCause() != null) {
                Throwables.throwIfInstanceOf(ex.getCause(), ApiServiceException.class);
            }

            final Throwable cause = Throwables.getRootCause(ex);
            final String message = String.format("Unable to install %s id=%s %s (%s)", type, id, version, cause.getMessage());
            throw new ApiServiceException(message, ex);

        }
    }

    @Override
    public CompletableFuture<Void> installItemAsync(
            final String id,
            final String version,
            final MarketItem.Type type,
            final InstallConfig config) {

        // id and version must be non-null and non-empty; these checks throw
        // IllegalArgumentException before any request is made.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id can't be empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(version), "version can't be empty");
        final String t = type == null ? "" : type.getKey();

        checkConfigTypeForMarketItem(type, config);

        final Map<String, Object> params = new HashMap<>();
        params.put("version", version);
        params.put("type", t);
        // Config entries are added after version and type, so a config key named "version" or
        // "type" replaces those values.
        params.putAll(config.toMap());

        return api.install(id, params)
                .handle((response, ex) -> {
                    if (response == null || !response.isSuccessful()) {
                        throw exceptionParser.apply(response, ex);
                    }

                    // A 2xx reply completes the future with null, and its body is never read.
                    return null;
                });

    }

    @Override
    public Page<Notification> getNotifications(
            final NotificationSearchParam param,
            final Pageable pageable) {

        try {
            return getNotificationsAsync(param, pageable).get();
        } catch (InterruptedException | ExecutionException e) {
            logger.debug("Failed to fetch notifications from server", e);
            return Page.empty();
        }
    }

    @Override
    public CompletableFuture<Page<Notification>> getNotificationsAsync(
            final NotificationSearchParam param,
            final Pageable pageable) {

        // All four search fields and the page position are passed through, and the paged reply is
        // rebuilt as a DefaultPage holding the server's items, page position and total count.
        return api.getNotifications(
                param.name(),
                param.applicationName(),
                param.organizationName(),
                param.viewed(),
                pageable.getPageNumber(),
                pageable.getPageSize())
                .handle((response, ex) -> {
                    if (response == null || !response.isSuccessful()) {
                        throw exceptionParser.apply(response, ex);
                    }

                    final PaginatedNotification page = response.body();
                    return new DefaultPage<>(page.items(), page.toPageable(), page.totalResults());
                });
    }

    @Override
    public List<Long> readNotifications(final List<Long> ids) {
        // A null or empty id list returns an empty list at once, without contacting the server.
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }

        try {
            return readNotificationsAsync(ids).get();
        } catch (InterruptedException | ExecutionException e) {
            logger.debug("Failed to mark notifications as read", e);
            return Collections.emptyList();
        }
    }

    @Override
    public CompletableFuture<List<Long>> readNotificationsAsync(
            final List<Long> ids) {

        return api.readNotifications(ids)
                .handle((response, ex) -> {
                    if (response == null || !response.isSuccessful()) {
                        throw exceptionParser.apply(response, ex);
                    }

                    return response.body();
                });
    }
}
