/*
 * Tests the client's tracker operations against a running server, reached through the client field
 * that ServerTest provides. The tests list, fetch, save and delete document types, and search
 * documents with every filter. They also write out a state's content, resubmit a document from an
 * earlier state and switch GeoIP on. The assertions compare exact values, so each test depends on
 * the types, documents and states the server holds when it runs.
 */
package io.toro.integrate.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.common.data.Pageable;
import io.toro.integrate.ServerTest;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.Month;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TrackerApiTest extends ServerTest {

    /**
     * Finds a document's state by id; get() throws when no state has that id, so the test fails
     * instead of going on with null.
     */
    private Document.State state(Document document, String id) {
        return document.states().stream().filter(s -> s.id().equals(id)).findFirst().get();
    }

    @Test
    void listsAndFetchesDocumentTypes() {
        // Equality with a one-element list means the "order" search must give exactly the Purchase
        // Order type on page 0 of size 10.
        assertEquals(List.of(Document.Type.create("po", "Purchase Order")),
                client.tracker().getDocumentTypes(DocumentTypeSearchParam.of("order"), Pageable.of(0, 10)).content());
        assertEquals("Invoice", client.tracker().getDocumentType("invoice").get().name());
        // An unknown id gives an empty Optional, not an exception.
        assertTrue(client.tracker().getDocumentType("missing").isEmpty());
    }

    @Test
    void savesADocumentType() {
        final Document.Type notice = Document.Type.create("asn", "Shipping Notice");
        assertEquals(notice, client.tracker().saveDocumentType(notice));
        assertEquals(notice, client.tracker().getDocumentType("asn").get());
    }

    @Test
    void deletesADocumentTypeOnce() {
        // The second delete of the same id reports false instead of throwing, since the type is
        // already gone.
        assertTrue(client.tracker().deleteDocumentType("invoice"));
        assertFalse(client.tracker().deleteDocumentType("invoice"));
    }

    @Test
    void searchesDocumentsAndLoadsAHitOnFirstUse() {
        // Every builder filter is set at once, and the assertions below expect exactly one invoice
        // to come through them all.
        final DocumentSearchResult result = client.tracker().getDocuments(SearchParam.builder()
                .query("inv").documentTypeIds(List.of("invoice")).stateNames(List.of("SENT")).senderIds(List.of("globex"))
                .receiverIds(List.of("acme")).usernames(List.of("operator")).externalIds(List.of("INV-1"))
                .years(List.of(2026)).months(List.of(Month.NOVEMBER)).days(List.of(15))
                .startDate(LocalDate.of(2026, 11, 1)).endDate(LocalDate.of(2026, 11, 30)).build());
        // Facets count hits per document type id.
        assertEquals(Map.of("invoice", 1L), result.facets());
        final Document hit = result.documents().items().get(0);
        assertEquals("d2", hit.internalId());
        // The hit's logs, properties and two states are read after the search returns, and must
        // match the document's full data.
        assertEquals(List.of("received", "sent"), hit.logs());
        assertEquals(Map.of("total", "50"), hit.properties());
        assertEquals(2, hit.states().size());
        // Only one of the two internal ids matches a document, so totalResults is 1.
        assertEquals(1, client.tracker().getDocuments(SearchParam.builder().internalIds(List.of("d1", "d9")).build())
                .documents().totalResults());
    }

    @Test
    void writesTheContentOfADocumentsState() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        state(client.tracker().getDocument("d2").get(), "2").writeContent(out);
        assertEquals("<invoice sent/>", out.toString());
        assertTrue(client.tracker().getDocument("missing").isEmpty());
    }

    @Test
    void resubmitsFromAState() {
        final Document document = client.tracker().getDocument("d2").get();
        // Resubmitting from state "1" adds a third state, so a fresh fetch shows ids "1", "2" and
        // "3"; they are sorted because order isn't asserted.
        final Document resubmitted = client.tracker().resubmitDocument(document, state(document, "1"));
        assertEquals(3, resubmitted.states().size());
        assertEquals(List.of("1", "2", "3"), client.tracker().getDocument("d2").get().states().stream()
                .map(Document.State::id).sorted().collect(Collectors.toList()));
    }

    @Test
    void setsUpGeoIp() {
        // Requires GeoIP to be off when this test starts.
        assertFalse(client.tracker().hasGeoIp());
        client.tracker().initializeGeoIp();
        assertTrue(client.tracker().hasGeoIp());
    }
}
