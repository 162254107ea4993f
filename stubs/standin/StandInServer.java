/*
 * Answers the client's HTTP calls from an in-memory copy of the data file, so the tests run
 * without the real server. Each request goes through handle, which checks Basic credentials
 * against the file's users, opens one session per username on first use and counts the request,
 * then route picks the answer by method plus first path segment. Changes are never written back to
 * the file, so each start begins from the same state.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * A stand-in for the server that the client talks to, which can't be had here: not the server. It
 * serves every path of the client's Http*Api interfaces under /api/ on the JDK's HTTP server. Its
 * state comes from a JSON data file (see stubs/data.json) and lives in memory from then on; every
 * answer is computed from the request and that state.
 */
public class StandInServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final List<String> LEVELS = List.of("TRACE", "DEBUG", "INFO", "WARN", "ERROR", "OFF");

    private final int port;
    private final ObjectNode data;
    /** The session of each signed-in user, by username. */
    private final Map<String, ObjectNode> sessions = new HashMap<>();
    /** Requests made by each session, by session id. */
    private final Map<String, Long> requests = new HashMap<>();
    /** What each destination received, by qualified name: the content type, a space, the content. */
    private final Map<String, List<String>> received = new HashMap<>();
    private volatile HttpServer server;
    private boolean geoIp;

    private StandInServer(int port, ObjectNode data) throws IOException {
        this.data = data;
        this.server = bind(port);
        this.port = server.getAddress().getPort();
    }

    /** Usage: StandInServer PORT DATA_FILE */
    public static void main(String[] args) throws IOException {
        final StandInServer standIn = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Stand-in server at http://localhost:" + standIn.port() + "/api/");
    }

    /** Port 0 takes a free port. */
    public static StandInServer start(int port, Path dataFile) throws IOException {
        return new StandInServer(port, (ObjectNode) JSON.readTree(dataFile.toFile()));
    }

    public int port() {
        return port;
    }

    /** Takes no lock: stopping waits for the request being handled, which may be waiting for it. */
    public void stop() {
        server.stop(0);
    }

    public synchronized List<String> received(String qualifiedName) {
        return received.getOrDefault(qualifiedName, Collections.emptyList());
    }

    private HttpServer bind(int port) throws IOException {
        final HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/api/", this::handle);
        http.start();
        return http;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getRawPath().substring("/api/".length());
        final String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
        }
        final String user = user(exchange);
        int status = 200;
        Object answer;
        try {
            if (user == null) {
                status = 401;
                answer = "Wrong username or password";
            } else {
                final ObjectNode session = sessions.computeIfAbsent(user, u -> newSession(u));
                requests.merge(session.get("id").asText(), 1L, Long::sum);
                answer = route(exchange, exchange.getRequestMethod() + " " + parts[0], parts, session);
            }
        } catch (NoSuchElementException e) {
            status = 404;
            answer = "Not found: " + path;
        } catch (RuntimeException | IOException e) {
            status = 400;
            answer = String.valueOf(e.getMessage());
        }
        status = answer == null ? 204 : status;
        final byte[] body = answer == null ? new byte[0] : answer instanceof JsonNode
                ? JSON.writeValueAsBytes(answer) : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof JsonNode ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        log(user + " " + exchange.getRequestMethod() + " /api/" + path + " " + status);
        if (path.equals("shutdown") && status == 204) {
            server.stop(0);
        } else if (path.equals("restart") && status == 204) {
            sessions.clear();
            // The listener closes only once this exchange's thread is done with it.
            new java.lang.Thread(this::restart).start();
        }
    }

    private void restart() {
        server.stop(0);
        try {
            server = bind(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String user(HttpExchange exchange) {
        final String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        final String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8)
                .split(":", 2);
        for (JsonNode known : data.withArray("users")) {
            if (credentials.length == 2 && known.get("username").asText().equals(credentials[0])
                    && known.get("password").asText().equals(credentials[1])) {
                return credentials[0];
            }
        }
        return null;
    }

    private ObjectNode newSession(String user) {
        return JSON.createObjectNode().put("id", UUID.randomUUID().toString()).put("username", user);
    }

    private void log(String line) {
        data.withArray("logs").add(LocalDateTime.now() + " " + line);
    }

    private Object route(HttpExchange exchange, String route, String[] p, ObjectNode session) throws IOException {
        final Map<String, List<String>> q = query(exchange.getRequestURI().getRawQuery());
        final byte[] body = exchange.getRequestBody().readAllBytes();
        switch (route) {
            case "GET sessions":
                if (p.length == 1) {
                    return page(new ArrayList<>(sessions.values()), q);
                }
                return p.length == 2 ? session(p[1], session)
                        : JSON.createObjectNode().put("requests", requests.get(session(p[1], session).get("id").asText()));
            case "DELETE sessions":
                sessions.values().remove(session(p[1], session));
                return null;
            case "GET broker":
                return page(filter("destinations", d -> contains(d, "name", first(q, "name"))
                        && matches(d, "type", first(q, "type"))), q);
            case "POST broker": {
                final JsonNode destination = one("destinations", d -> d.get("type").asText().equals(p[1])
                        && d.get("name").asText().equals(p[2]));
                final String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                received.computeIfAbsent(destination.get("qualifiedName").asText(), n -> new ArrayList<>())
                        .add(type + " " + new String(body, StandardCharsets.UTF_8));
                return JSON.createObjectNode().put("status", "Received " + body.length + " bytes of " + type
                        + " as " + p[3] + " on " + destination.get("qualifiedName").asText());
            }
            case "GET logs":
                return logs(p, q);
            case "GET loggers":
                if (p.length == 2) {
                    return JSON.valueToTree(LEVELS);
                }
                return page(filter("loggers", l -> contains(l, "name", first(q, "name"))), q);
            case "POST loggers":
                return save("loggers", "name", JSON.readTree(body));
            case "DELETE loggers":
                remove("loggers", "name", p[1]);
                return null;
            case "GET threads":
                return threads(p, q);
            case "POST shutdown":
            case "POST restart":
                return null;
            case "POST mappings":
                return JSON.createObjectNode().put("valid", validJson(JSON.readTree(body).asText()));
            case "GET marketplace":
                if (p[1].equals("items")) {
                    return page(filter("items", i -> (contains(i, "id", first(q, "q")) || contains(i, "name", first(q, "q")))
                            && matches(i, "type", first(q, "type"))), q);
                }
                return page(filter("notifications", n -> matches(n, "name", first(q, "name"))
                        && matches(n, "applicationName", first(q, "applicationName"))
                        && matches(n, "organizationName", first(q, "organizationName"))
                        && matches(n, "viewed", first(q, "viewed"))), q);
            case "POST marketplace":
                return p[1].equals("items") ? install(p[2], JSON.readTree(body)) : read(JSON.readTree(body));
            case "GET tracker":
                return tracker(p, q);
            case "POST tracker":
                if (p[1].equals("types")) {
                    return save("documentTypes", "id", JSON.readTree(body));
                }
                if (p[1].equals("geoip")) {
                    geoIp = true;
                    return null;
                }
                return resubmit(document(p[2]), state(document(p[2]), p[4]));
            case "DELETE tracker":
                remove("documentTypes", "id", p[2]);
                return null;
            default:
                throw new NoSuchElementException(route);
        }
    }

    private JsonNode session(String id, ObjectNode own) {
        if (id.equals("current")) {
            return own;
        }
        return sessions.values().stream().filter(s -> s.get("id").asText().equals(id)).findFirst().orElseThrow();
    }

    /** The log lines from the date on: all of them, or the first or last count. */
    private String logs(String[] p, Map<String, List<String>> q) {
        final List<String> lines = new ArrayList<>();
        data.withArray("logs").forEach(l -> {
            if (l.asText().substring(0, 10).compareTo(p[1]) >= 0) {
                lines.add(l.asText() + "\n");
            }
        });
        final int count = p.length == 3 ? Math.min(Integer.parseInt(first(q, "count")), lines.size()) : lines.size();
        return String.join("", p.length == 3 && p[2].equals("tail")
                ? lines.subList(lines.size() - count, lines.size()) : lines.subList(0, count));
    }

    /** Threads searched, or one thread, or its stack trace. Only the stack trace asks for the frames. */
    private Object threads(String[] p, Map<String, List<String>> q) {
        final List<JsonNode> found = new ArrayList<>();
        for (java.lang.Thread thread : java.lang.Thread.getAllStackTraces().keySet()) {
            final ObjectNode node = JSON.createObjectNode().put("id", thread.getId()).put("name", thread.getName())
                    .put("state", thread.getState().name());
            if (p.length == 1) {
                if (contains(node, "name", first(q, "name")) && matches(node, "state", first(q, "state"))) {
                    found.add(node);
                }
            } else if (p[1].equals(String.valueOf(thread.getId()))) {
                return p.length == 2 ? node : stackTrace(thread);
            }
        }
        if (p.length == 1) {
            return page(found, q);
        }
        throw new NoSuchElementException(p[1]);
    }

    private static String stackTrace(java.lang.Thread thread) {
        final StringBuilder trace = new StringBuilder();
        trace.append('"').append(thread.getName()).append("\" ").append(thread.getState()).append('\n');
        for (StackTraceElement frame : thread.getStackTrace()) {
            trace.append("\tat ").append(frame).append('\n');
        }
        return trace.toString();
    }

    private static boolean validJson(String text) {
        try {
            JSON.readTree(text);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private Object install(String id, JsonNode params) {
        final JsonNode item = one("items", i -> i.get("id").asText().equals(id));
        if (!contains(item.get("versions"), params.path("version").asText())) {
            throw new NoSuchElementException(id + " " + params.path("version").asText());
        }
        data.withArray("installs").add(((ObjectNode) params.deepCopy()).put("id", id));
        return null;
    }

    private Object read(JsonNode ids) {
        final ArrayNode marked = JSON.createArrayNode();
        for (JsonNode notification : data.withArray("notifications")) {
            if (contains(ids, notification.get("id").asText())) {
                ((ObjectNode) notification).put("viewed", true);
                marked.add(notification.get("id").asLong());
            }
        }
        return marked;
    }

    private Object tracker(String[] p, Map<String, List<String>> q) {
        switch (p[1]) {
            case "types":
                return p.length == 3 ? one("documentTypes", t -> t.get("id").asText().equals(p[2]))
                        : page(filter("documentTypes", t -> contains(t, "name", first(q, "name"))), q);
            case "geoip":
                return JSON.createObjectNode().put("initialized", geoIp);
            default:
                if (p.length == 3) {
                    return document(p[2]);
                }
                if (p.length == 6) {
                    return state(document(p[2]), p[4]).get("content").asText();
                }
                return documents(q);
        }
    }

    private ObjectNode documents(Map<String, List<String>> q) {
        final String text = first(q, "q");
        final List<JsonNode> hits = filter("documents", d -> {
            final String date = d.get("date").asText();
            final LocalDate day = LocalDate.parse(date);
            final List<String> states = StreamSupport.stream(d.withArray("states").spliterator(), false)
                    .map(s -> s.get("name").asText()).collect(Collectors.toList());
            return (text == null || d.toString().toLowerCase().contains(text.toLowerCase()))
                    && in(q, "internalId", d.get("internalId").asText())
                    && in(q, "externalId", d.get("externalId").asText())
                    && in(q, "documentTypeId", d.get("documentTypeId").asText())
                    && (!q.containsKey("stateName") || states.stream().anyMatch(q.get("stateName")::contains))
                    && in(q, "senderId", d.get("senderId").asText())
                    && in(q, "receiverId", d.get("receiverId").asText())
                    && in(q, "year", String.valueOf(day.getYear()))
                    && in(q, "month", String.valueOf(day.getMonthValue()))
                    && in(q, "day", String.valueOf(day.getDayOfMonth()))
                    && in(q, "username", d.get("username").asText())
                    && (first(q, "startDate") == null || date.compareTo(first(q, "startDate")) >= 0)
                    && (first(q, "endDate") == null || date.compareTo(first(q, "endDate")) <= 0);
        });
        final ObjectNode facets = JSON.createObjectNode();
        final List<JsonNode> stripped = new ArrayList<>();
        for (JsonNode hit : hits) {
            final String type = hit.get("documentTypeId").asText();
            facets.put(type, facets.path(type).asLong() + 1);
            stripped.add(((ObjectNode) hit.deepCopy()).without(List.of("states", "logs", "properties")));
        }
        final ObjectNode result = JSON.createObjectNode();
        result.set("documents", page(stripped, q));
        result.set("facets", facets);
        return result;
    }

    private JsonNode document(String internalId) {
        return one("documents", d -> d.get("internalId").asText().equals(internalId));
    }

    private static JsonNode state(JsonNode document, String id) {
        for (JsonNode state : document.withArray("states")) {
            if (state.get("id").asText().equals(id)) {
                return state;
            }
        }
        throw new NoSuchElementException(id);
    }

    /** Adds a state with the content that the document had in the given one. */
    private JsonNode resubmit(JsonNode document, JsonNode from) {
        final ArrayNode states = ((ObjectNode) document).withArray("states");
        final String id = String.valueOf(states.size() + 1);
        states.addObject().put("id", id).put("name", "RESUBMITTED")
                .put("content", from.get("content").asText());
        ((ObjectNode) document).withArray("logs").add("Resubmitted from state " + from.get("id").asText());
        return document;
    }

    private List<JsonNode> filter(String collection, Predicate<JsonNode> test) {
        return StreamSupport.stream(data.withArray(collection).spliterator(), false).filter(test)
                .collect(Collectors.toList());
    }

    private JsonNode one(String collection, Predicate<JsonNode> test) {
        return filter(collection, test).stream().findFirst().orElseThrow();
    }

    /** Replaces the entry with the same key, or adds it. */
    private JsonNode save(String collection, String key, JsonNode entry) {
        final ArrayNode entries = data.withArray(collection);
        remove(collection, key, entry.get(key).asText(), true);
        entries.add(entry);
        return entry;
    }

    private void remove(String collection, String key, String value) {
        remove(collection, key, value, false);
    }

    private void remove(String collection, String key, String value, boolean quietly) {
        final ArrayNode entries = data.withArray(collection);
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).get(key).asText().equals(value)) {
                entries.remove(i);
                return;
            }
        }
        if (!quietly) {
            throw new NoSuchElementException(value);
        }
    }

    private static ObjectNode page(List<? extends JsonNode> all, Map<String, List<String>> q) {
        final int page = Integer.parseInt(first(q, "page"));
        final int size = Integer.parseInt(first(q, "size"));
        final ObjectNode result = JSON.createObjectNode().put("page", page).put("size", size)
                .put("totalResults", all.size());
        final long from = Math.min((long) page * size, all.size());
        result.putArray("items").addAll(all.subList((int) from, (int) Math.min(from + size, all.size())));
        return result;
    }

    private static Map<String, List<String>> query(String raw) {
        final Map<String, List<String>> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                final String[] kv = pair.split("=", 2);
                q.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    private static String first(Map<String, List<String>> q, String name) {
        return q.containsKey(name) ? q.get(name).get(0) : null;
    }

    private static boolean in(Map<String, List<String>> q, String name, String value) {
        return !q.containsKey(name) || q.get(name).contains(value);
    }

    /** A null or empty wanted value matches everything. */
    private static boolean contains(JsonNode node, String field, String wanted) {
        return wanted == null || node.path(field).asText().toLowerCase().contains(wanted.toLowerCase());
    }

    private static boolean matches(JsonNode node, String field, String wanted) {
        return wanted == null || wanted.isEmpty() || node.path(field).asText().equals(wanted);
    }

    private static boolean contains(JsonNode array, String value) {
        for (JsonNode element : array) {
            if (element.asText().equals(value)) {
                return true;
            }
        }
        return false;
    }
}
