/*
 * Fixes Paginated's element type to Session for the listing response.
 */
package io.toro.integrate.core.auth;

import io.toro.marketplace.core.response.Paginated;

public class PaginatedSession extends Paginated<Session> {
}
