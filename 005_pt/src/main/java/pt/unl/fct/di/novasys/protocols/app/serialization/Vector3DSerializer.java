/*
 * Writes a Vector3D as a flat JSON object with numeric x, y and z fields, the shape
 * Vector3DDeserializer reads back.
 */
package pt.unl.fct.di.novasys.protocols.app.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;

public class Vector3DSerializer extends JsonSerializer<Vector3D> {

    private static final String X_FIELD = "x";
    private static final String Y_FIELD = "y";
    private static final String Z_FIELD = "z";

    @Override
    public void serialize(Vector3D value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // Coordinates go out as doubles, which the deserializer's DoubleNode casts rely on; a
        // field name changed here must change there too.
        gen.writeStartObject();
        gen.writeFieldName(X_FIELD);
        gen.writeNumber(value.getX());
        gen.writeFieldName(Y_FIELD);
        gen.writeNumber(value.getY());
        gen.writeFieldName(Z_FIELD);
        gen.writeNumber(value.getZ());
        gen.writeEndObject();
    }
}
