/*
 * Wraps a Double as a tagged, comparable and copyable value. On the wire it is eight bytes with no
 * tag, and callers write the DOUBLE tag first.
 */
package pt.unl.fct.di.novasys.babel.crdts.utils.datatypes;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.DataTypes;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Wraps a boxed Double under the DOUBLE tag.
 */
public class DoubleType extends SerializableType {
    private final Double value;

    public DoubleType(Double value) {
        super(DataTypes.DOUBLE);
        this.value = value;
    }

    public static ISerializer<DoubleType> serializer = new ISerializer<DoubleType>() {
        @Override
        public void serialize(DoubleType doubleType, ByteBuf out) {
            // Written by netty's writeDouble as eight bytes, which deserialize reads back with
            // readDouble.
            out.writeDouble(doubleType.value.doubleValue());
        }

        @Override
        public DoubleType deserialize(ByteBuf in) {
            return new DoubleType(in.readDouble());
        }
    };

    @Override
    public Double getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return this.value.toString();
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof DoubleType)) return false;
        // Double.equals compares bit patterns, so NaN equals NaN while 0.0 and -0.0 differ, in
        // line with compareTo.
        return ((DoubleType) o).getValue().equals(this.value);
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public int compareTo(Object o) {
        // Double.compareTo puts -0.0 below 0.0 and NaN above every other value; an argument that
        // is not a DoubleType throws ClassCastException.
        return this.value.compareTo(((DoubleType) o).value);
    }

    @Override
    public void serialize(ByteBuf out) throws IOException {
        serializer.serialize(this, out);
    }

    @Override
    public DoubleType copy() {
        return new DoubleType(this.getValue().doubleValue());
    }
}
