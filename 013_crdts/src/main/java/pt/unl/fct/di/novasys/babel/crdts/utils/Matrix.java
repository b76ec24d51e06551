/*
 * Holds a full matrix as nested lists of tagged values and writes it out row by row.
 */
package pt.unl.fct.di.novasys.babel.crdts.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.List;

import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.Serializable;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;

/**
 * A whole matrix to write, as a list of rows; row and column indices are the list positions.
 */
public class Matrix implements Serializable {

    private final List<List<SerializableType>> matrix;

    public Matrix(List<List<SerializableType>> matrix) {
        this.matrix = matrix;
    }

    public List<List<SerializableType>> getMatrix() {
        return matrix;
    }

    @Override
    public void serialize(ByteBuf out) throws IOException {
        // Each row writes its own length, so rows may differ in size; e.g. [[a,b],[c]] is written
        // as 2, 2, a, b, 1, c, with each cell preceded by its DataTypes tag so a reader can pick
        // its decoder.
        out.writeInt(matrix.size());
        for (List<SerializableType> row : matrix) {
            out.writeInt(row.size());
            for (SerializableType cell : row) {
                DataTypes.serializer.serialize(cell.getDataType(), out);
                cell.serialize(out);
            }
        }
    }
}
