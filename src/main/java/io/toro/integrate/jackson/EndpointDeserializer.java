/*
 * Turns a JSON object into an Endpoint by reading it as a tree and copying five fixed fields into
 * a builder that the subclass supplies. It then adds a string map of properties and builds the
 * result. Subclasses provide only createBuilder. deserialize fixes the order: the common fields
 * come first, then deserializeProperties, which is the step that calls build.
 */
package io.toro.integrate.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;

import io.toro.integrate.core.endpoint.Endpoint;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

abstract class EndpointDeserializer<B extends Endpoint.Builder<B, E>, E extends Endpoint>
        extends StdDeserializer<E> {

    EndpointDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public Object deserializeWithType(
            final JsonParser p,
            final DeserializationContext ctxt,
            final TypeDeserializer typeDeserializer) throws IOException {
        // The type deserializer is not consulted, so typed input is read exactly like untyped
        // input.
        return deserialize(p, ctxt);
    }

    @Override
    public E deserialize(
            final JsonParser p,
            final DeserializationContext ctxt) throws IOException, JsonProcessingException {

        final JsonNode node = p.getCodec().readTree(p);
        // Each of name, service, enabled, modifiable and status must be present, and the status
        // text must match a Status constant name exactly or valueOf throws
        // IllegalArgumentException.
        final B builder = createBuilder()
                .name(node.get("name").asText())
                .service(node.get("service").asText())
                .enabled(node.get("enabled").asBoolean())
                .modifiable(node.get("modifiable").asBoolean())
                .status(Endpoint.Status.valueOf(node.get("status").asText()));

        return deserializeProperties(builder, node);
    }

    /**
     * Called once for each deserialize call; the returned builder is filled and built within that
     * same call.
     */
    abstract B createBuilder();

    E deserializeProperties(
            final B builder,
            final JsonNode node) {
        final JsonNode properties = node.get("properties");

        // An absent "properties" field gives an empty map, a JSON null value becomes "", and any
        // other value becomes its text form, so 5 becomes "5".
        Map<String, String> map = Collections.emptyMap();
        if (properties != null) {
            map = new HashMap<>(properties.size());
            for (Iterator<Map.Entry<String, JsonNode>> it = properties.fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> next = it.next();
                map.put(next.getKey(), next.getValue().isNull() ? "" : next.getValue().asText());
            }
        }

        return builder
                .properties(map)
                .build();
    }
}
