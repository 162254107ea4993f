/*
 * Thread here is this package's Thread, which shadows java.lang.Thread.
 */
package io.toro.integrate.core.system;

import io.toro.marketplace.core.response.Paginated;

public class PaginatedThread extends Paginated<Thread> {
}
