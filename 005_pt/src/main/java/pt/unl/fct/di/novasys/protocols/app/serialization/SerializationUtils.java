package pt.unl.fct.di.novasys.protocols.app.serialization;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;

/**
 * JSON conversion through one shared Jackson ObjectMapper, fully configured in the static block
 * before first use.
 */
public final class SerializationUtils {

    private final static ObjectMapper objectMapper = new ObjectMapper();

    private SerializationUtils() {

    }

    static {
        // Register the Vector3D serializer and deserializer
        SimpleModule module = new SimpleModule();
        // Vector3D is written and read only as an {x, y, z} object through these two classes.
        module.addSerializer(Vector3D.class, new Vector3DSerializer());
        module.addDeserializer(Vector3D.class, new Vector3DDeserializer());
        objectMapper.registerModule(module);

        // Jackson also serializes derived getters such as getSpeed and getOrbitalEnergy. These
        // have no matching field to read back, so unknown properties must be ignored or every
        // SatelliteState would fail to deserialize.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    // Serialize an object to a JSON string
    public static <T> String serialize(T object) throws IOException {
        return objectMapper.writeValueAsString(object);
    }

    // Deserialize a JSON string to an object of the given type
    public static <T> T deserialize(String json, Class<T> clazz) throws IOException {
        return objectMapper.readValue(json, clazz);
    }

    // Serialize an object to a byte array
    public static <T> byte[] serializeToByteArray(T object) throws IOException {
        String json = serialize(object);
        // Both directions use UTF-8, so bytes round-trip to the same JSON text.
        return json.getBytes(StandardCharsets.UTF_8);
    }

    // Deserialize a byte array to an object of the given type
    public static <T> T deserializeFromByteArray(byte[] data, Class<T> clazz) throws IOException {
        String json = new String(data, StandardCharsets.UTF_8);
        return deserialize(json, clazz);
    }
}
