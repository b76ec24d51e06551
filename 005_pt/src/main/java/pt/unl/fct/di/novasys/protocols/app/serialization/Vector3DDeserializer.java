/*
 * Rebuilds a Vector3D from the flat x, y, z JSON object that Vector3DSerializer writes.
 */
package pt.unl.fct.di.novasys.protocols.app.serialization;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.node.DoubleNode;

import java.io.IOException;

import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;

public class Vector3DDeserializer  extends JsonDeserializer<Vector3D> {

    private static final String X_FIELD = "x";
    private static final String Y_FIELD = "y";
    private static final String Z_FIELD = "z";

    @Override
    public Vector3D deserialize(JsonParser parser, DeserializationContext ctx) throws IOException {
        TreeNode node = parser.getCodec().readTree(parser);
        // Each coordinate must arrive as a floating-point node, as writeNumber(double) produces; a
        // missing field throws NullPointerException and an integer literal such as 1 throws
        // ClassCastException rather than defaulting.
        double x = ((DoubleNode) node.get(X_FIELD)).doubleValue();
        double y = ((DoubleNode) node.get(Y_FIELD)).doubleValue();
        double z = ((DoubleNode) node.get(Z_FIELD)).doubleValue();
        return new Vector3D(x, y, z);
    }
}
