/*
 * Fixes Paginated's element type to Logger for the listing response.
 */
package io.toro.integrate.logging;

import io.toro.marketplace.core.response.Paginated;

public class PaginatedLogger extends Paginated<Logger> {
}
