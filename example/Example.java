/*
 * Builds an ApiClient from the three command-line arguments and uses each area once. It prints the
 * caller's session, lists the broker destinations and sends a string to the first one, and writes
 * the last three lines of today's log to standard output. It then searches tracked documents and
 * writes one state's content of the first hit.
 */
import io.toro.common.data.Page;
import io.toro.integrate.ApiClient;
import io.toro.integrate.core.auth.Session;
import io.toro.integrate.core.broker.Destination;
import io.toro.integrate.tracker.Document;
import io.toro.integrate.tracker.DocumentSearchResult;
import io.toro.integrate.tracker.SearchParam;

import java.io.IOException;
import java.time.LocalDate;

/**
 * Uses the client as a caller would. Usage: Example BASE_URL USERNAME PASSWORD
 */
public class Example {

    public static void main(String[] args) throws IOException {
        // The lambda is the logout callback, which also runs when the server rejects the
        // credentials; fewer than three arguments throw ArrayIndexOutOfBoundsException.
        final ApiClient client = new ApiClient(args[0], args[1], args[2], () -> System.out.println("Logged out"));

        final Session session = client.sessions().getSession();
        System.out.println("Session " + session.id() + ", " + session.statistics());

        final Page<Destination> destinations = client.broker().getDestinations();
        destinations.stream().forEach(destination -> System.out.println("Destination " + destination.qualifiedName()));
        // get(0) needs at least one destination in the first page, or it throws
        // IndexOutOfBoundsException.
        client.broker().sendString(destinations.content().get(0), "Hello from the example");

        System.out.println("The last lines of today's log:");
        client.system().tailLogs(System.out, LocalDate.now(), 3);

        final DocumentSearchResult result = client.tracker().getDocuments(SearchParam.builder().build());
        // facets counts every hit across all pages, keyed by document type id.
        System.out.println(result.documents().totalResults() + " documents, by type: " + result.facets());
        final Document document = result.documents().items().get(0);
        final Document.State state = document.states().iterator().next();
        System.out.println("Document " + document.internalId() + " in state " + state.id() + ":");
        state.writeContent(System.out);
        System.out.println();
        // The HTTP client's threads would keep the JVM alive for a minute.
        System.exit(0);
    }
}
