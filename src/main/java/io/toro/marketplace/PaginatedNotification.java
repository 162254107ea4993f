/*
 * Gives Jackson a concrete page type for marketplace notifications.
 */
package io.toro.marketplace;

import io.toro.marketplace.core.notification.Notification;
import io.toro.marketplace.core.response.Paginated;

public class PaginatedNotification extends Paginated<Notification> {
}
