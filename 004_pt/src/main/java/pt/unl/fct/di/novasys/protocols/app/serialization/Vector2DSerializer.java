/*
 * Writes a Vector2D as a JSON object with an x and a y number field. The names must match those
 * that Vector2DDeserializer reads.
 */
package pt.unl.fct.di.novasys.protocols.app.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

public class Vector2DSerializer extends JsonSerializer<Vector2D> {
    private static final String X_FIELD = "x";
    private static final String Y_FIELD = "y";

    @Override
    public void serialize(Vector2D value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // For example, a vector with x 10.5 and y -3.0 becomes {"x":10.5,"y":-3.0}.
        gen.writeStartObject();
        gen.writeFieldName(X_FIELD);
        gen.writeNumber(value.getX());
        gen.writeFieldName(Y_FIELD);
        gen.writeNumber(value.getY());
        gen.writeEndObject();
    }
}
