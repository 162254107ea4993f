/*
 * Marketplace operations in blocking and CompletableFuture pairs: searching items, installing one,
 * listing notifications and marking them read. Listings take a Pageable and return a Page.
 */
package io.toro.integrate.marketplace;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.marketplace.InstallConfig;
import io.toro.marketplace.NotificationSearchParam;
import io.toro.marketplace.core.market.MarketItem;
import io.toro.marketplace.core.notification.Notification;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface MarketplaceApi {

    /**
     * Items whose text matches q; a null type matches every type.
     */
    Page<MarketItem> searchItems(String q, MarketItem.Type type, Pageable pageable);

    /**
     * Same search as searchItems, finishing later through the future.
     */
    CompletableFuture<Page<MarketItem>> searchItemsAsync(String q, MarketItem.Type type, Pageable pageable);

    /**
     * The item is named by id, version and type together, and config carries the install settings.
     */
    void installItem(String id, String version, MarketItem.Type type, InstallConfig config);

    CompletableFuture<Void> installItemAsync(String id, String version, MarketItem.Type type, InstallConfig config);

    /**
     * Notifications are filtered through NotificationSearchParam and returned one page at a time.
     */
    Page<Notification> getNotifications(NotificationSearchParam param, Pageable pageable);

    CompletableFuture<Page<Notification>> getNotificationsAsync(NotificationSearchParam param, Pageable pageable);

    /**
     * Marks the notifications read and answers the ids that were marked.
     */
    List<Long> readNotifications(List<Long> ids);

    CompletableFuture<List<Long>> readNotificationsAsync(List<Long> ids);
}
