/*
 * Converts objects to and from JSON through one shared Jackson ObjectMapper that is configured
 * once in the static block. The byte-array variants wrap the string methods with UTF-8 encoding.
 * DisseminationApp uses them to turn VehicleState into a message payload and back.
 */
package pt.unl.fct.di.novasys.protocols.app.serialization;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

public final class SerializationUtils {
    private static final ObjectMapper objectMapper = new ObjectMapper();

    static {
        final var module = new SimpleModule();
        // Registers the custom Vector2D serializer and deserializer, so vectors travel as an
        // object with x and y fields.
        module.addSerializer(Vector2D.class, new Vector2DSerializer());
        module.addDeserializer(Vector2D.class, new Vector2DDeserializer());
        objectMapper.registerModule(module);

        // JSON fields with no matching property are skipped instead of making readValue throw.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private SerializationUtils() {

    }

    public static <T> String serialize(final T object) throws IOException {
        return objectMapper.writeValueAsString(object);
    }

    public static <T> T deserialize(final String json, final Class<T> clazz) throws IOException {
        return objectMapper.readValue(json, clazz);
    }

    public static <T> byte[] serializeToByteArray(final T object) throws IOException {
        final String json = serialize(object);
        // Both directions use UTF-8, so bytes from serializeToByteArray decode correctly in
        // deserializeFromByteArray.
        return json.getBytes(StandardCharsets.UTF_8);
    }

    public static <T> T deserializeFromByteArray(final byte[] data, final Class<T> clazz) throws IOException {
        final String json = new String(data, StandardCharsets.UTF_8);
        return deserialize(json, clazz);
    }
}
