/*
 * Fixes Paginated's element type to Destination for the listing response.
 */
package io.toro.integrate.core.broker;

import io.toro.marketplace.core.response.Paginated;

public class PaginatedDestination extends Paginated<Destination> {
}
