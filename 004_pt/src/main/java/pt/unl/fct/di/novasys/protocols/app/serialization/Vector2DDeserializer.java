/*
 * Rebuilds a Vector2D from the object with x and y fields that Vector2DSerializer writes. It reads
 * the whole object as a tree and then takes each field.
 */
package pt.unl.fct.di.novasys.protocols.app.serialization;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.node.DoubleNode;

import java.io.IOException;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

public class Vector2DDeserializer extends JsonDeserializer<Vector2D> {
    private static final String X_FIELD = "x";
    private static final String Y_FIELD = "y";

    @Override
    public Vector2D deserialize(JsonParser p, DeserializationContext ctx) throws IOException {
        TreeNode node = p.getCodec().readTree(p);
        // Both fields must be present and parsed as double nodes. The serializer writes doubles
        // such as 12.0, which satisfies this; otherwise the cast or the call fails.
        double x = ((DoubleNode) node.get(X_FIELD)).doubleValue();
        double y = ((DoubleNode) node.get(Y_FIELD)).doubleValue();
        return new Vector2D(x, y);
    }
}
