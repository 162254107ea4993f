/*
 * Gives Jackson a concrete page type for tracker document types.
 */
package io.toro.integrate.tracker;

import io.toro.marketplace.core.response.Paginated;

public class PaginatedDocumentType extends Paginated<Document.Type> {
}
