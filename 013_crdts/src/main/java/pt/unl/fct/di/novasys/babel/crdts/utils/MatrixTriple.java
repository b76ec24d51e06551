/*
 * Describes a single cell write, made of row, column and value, and writes it to a buffer.
 */
package pt.unl.fct.di.novasys.babel.crdts.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.Serializable;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;

/**
 * One matrix cell to write: row, column and value.
 */
public class MatrixTriple implements Serializable {

    private final int row;
    private final int col;
    private final SerializableType value;

    public MatrixTriple(int row, int col, SerializableType value) {
        this.row = row;
        this.col = col;
        this.value = value;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public SerializableType getValue() {
        return value;
    }

    @Override
    public void serialize(ByteBuf out) throws IOException {
        // The order is row, column, the value's DataTypes tag, then the value; the tag goes first
        // because the value's bytes alone do not say which decoder reads them.
        out.writeInt(row);
        out.writeInt(col);
        DataTypes.serializer.serialize(value.getDataType(), out);
        value.serialize(out);
    }
}
