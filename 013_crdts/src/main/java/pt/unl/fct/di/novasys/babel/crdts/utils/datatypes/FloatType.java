/*
 * Wraps a Float as a tagged, comparable and copyable value. On the wire it is four bytes with no
 * tag, and callers write the FLOAT tag first, so its bytes cannot be read as a DoubleType.
 */
package pt.unl.fct.di.novasys.babel.crdts.utils.datatypes;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.DataTypes;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Wraps a boxed Float under the FLOAT tag.
 */
public class FloatType extends SerializableType {
    private final Float value;

    public FloatType(Float value) {
        super(DataTypes.FLOAT);
        this.value = value;
    }

    public static ISerializer<FloatType> serializer = new ISerializer<FloatType>() {
        @Override
        public void serialize(FloatType floatType, ByteBuf out) {
            out.writeFloat(floatType.value.floatValue());
        }

        @Override
        public FloatType deserialize(ByteBuf in) {
            return new FloatType(in.readFloat());
        }
    };

    @Override
    public Float getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return this.value.toString();
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof FloatType)) return false;
        // Float.equals compares bit patterns: NaN equals NaN, 0.0f and -0.0f differ, and a
        // FloatType never equals a DoubleType of the same number.
        return ((FloatType) o).getValue().equals(this.value);
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public int compareTo(Object o) {
        // Follows Float.compareTo: -0.0f comes before 0.0f and NaN comes last; other argument
        // types throw ClassCastException.
        return this.value.compareTo(((FloatType) o).value);
    }

    @Override
    public void serialize(ByteBuf out) throws IOException {
        serializer.serialize(this, out);
    }

    @Override
    public FloatType copy() {
        return new FloatType(this.getValue().floatValue());
    }
}
