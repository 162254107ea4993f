/*
 * Checks the marketplace calls against the test server. These are item search by text and type,
 * installing an item version, whether an install config fits an item type, and listing and marking
 * notifications. Lists come from the first page of 10 and are compared by id.
 */
package io.toro.integrate.marketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.toro.common.data.Pageable;
import io.toro.integrate.ServerTest;
import io.toro.integrate.core.ResourceNotFoundException;
import io.toro.marketplace.ApiSchemaInstallConfig;
import io.toro.marketplace.InstallConfig;
import io.toro.marketplace.NotificationSearchParam;
import io.toro.marketplace.ScriptInstallConfig;
import io.toro.marketplace.core.market.MarketItem;
import io.toro.marketplace.core.notification.Notification;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MarketplaceApiTest extends ServerTest {
    private static final Pageable PAGE = Pageable.of(0, 10);

    /**
     * A null type matches every type, as the first search below shows.
     */
    private List<String> items(String q, MarketItem.Type type) {
        return client.marketplace().searchItems(q, type, PAGE).stream().map(MarketItem::id).collect(Collectors.toList());
    }

    private List<Long> notifications(NotificationSearchParam param) {
        return client.marketplace().getNotifications(param, PAGE).stream().map(Notification::id).collect(Collectors.toList());
    }

    @Test
    void searchesItemsByTextAndType() {
        assertEquals(List.of("weather-api", "weather-script"), items("weather", null));
        assertEquals(List.of("weather-script"), items("weather", MarketItem.Type.SCRIPT));
    }

    @Test
    void installsAnItemVersion() {
        // ApiSchemaInstallConfig sends the single setting package set to apis.
        client.marketplace().installItem("weather-api", "1.1.0", MarketItem.Type.API_SCHEMA, new ApiSchemaInstallConfig("apis"));
        // A version the item does not have fails with ResourceNotFoundException.
        assertThrows(ResourceNotFoundException.class, () -> client.marketplace()
                .installItem("weather-api", "9.9.9", MarketItem.Type.API_SCHEMA, InstallConfig.none()));
    }

    @Test
    void installRefusesAnEmptyIdOrVersion() {
        // An empty id or a null version gives IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> client.marketplace().installItem("", "1.0.0", MarketItem.Type.SCRIPT, InstallConfig.none()));
        assertThrows(IllegalArgumentException.class,
                () -> client.marketplace().installItem("weather-script", null, MarketItem.Type.SCRIPT, InstallConfig.none()));
    }

    @Test
    void configKindMustFitTheItemType() {
        // A typed config fits only its own item type, while a package item accepts a script config
        // and none() fits every type.
        assertThrows(IllegalArgumentException.class, () -> DefaultMarketplaceApi
                .checkConfigTypeForMarketItem(MarketItem.Type.SCRIPT, new ApiSchemaInstallConfig("apis")));
        assertThrows(IllegalArgumentException.class, () -> DefaultMarketplaceApi
                .checkConfigTypeForMarketItem(MarketItem.Type.API_SCHEMA, new ScriptInstallConfig("scripts")));
        DefaultMarketplaceApi.checkConfigTypeForMarketItem(MarketItem.Type.PACKAGE, new ScriptInstallConfig("scripts"));
        for (MarketItem.Type type : MarketItem.Type.values()) {
            DefaultMarketplaceApi.checkConfigTypeForMarketItem(type, InstallConfig.none());
        }
    }

    @Test
    void filtersNotifications() {
        // A notification must match every part of the filter; only notification 2 does.
        assertEquals(List.of(2L), notifications(NotificationSearchParam.builder()
                .name("update").applicationName("weather-api").organizationName("globex").viewed(false).build()));
    }

    @Test
    void marksNotificationsRead() {
        // Only ids the server knows come back, so 99 is dropped and only 1 is marked read. That
        // leaves 2 as the only unread notification.
        assertEquals(List.of(1L), client.marketplace().readNotifications(List.of(1L, 99L)));
        assertEquals(List.of(2L), notifications(NotificationSearchParam.builder().viewed(false).build()));
    }

    @Test
    void readingNoNotificationsAsksNothing() {
        // An empty list answers empty, and the server log read back for today shows no
        // notifications/read call was made.
        assertEquals(List.of(), client.marketplace().readNotifications(List.of()));
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        client.system().downloadLogs(log, LocalDate.now());
        assertFalse(log.toString().contains("notifications/read"));
    }
}
