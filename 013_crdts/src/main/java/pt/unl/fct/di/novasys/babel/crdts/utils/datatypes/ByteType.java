/*
 * Wraps a boxed Byte as a value tagged BYTE, written as exactly one byte; equality, hashing and
 * ordering defer to Byte.
 */
package pt.unl.fct.di.novasys.babel.crdts.utils.datatypes;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.DataTypes;
import pt.unl.fct.di.novasys.network.ISerializer;

public class ByteType extends SerializableType {
    private final Byte value;

    public ByteType(Byte value) {
        super(DataTypes.BYTE);
        this.value = value;
    }

    public static ISerializer<ByteType> serializer = new ISerializer<ByteType>() {
        @Override
        public void serialize(ByteType byteType, ByteBuf out) {
            // The value is unboxed before writing, so a null value throws here; the byte takes one
            // buffer byte and is read back with its sign.
            out.writeByte(byteType.value.byteValue());
        }

        @Override
        public ByteType deserialize(ByteBuf in) {
            return new ByteType(in.readByte());
        }
    };

    @Override
    public Byte getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return this.value.toString();
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof ByteType)) return false;
        return ((ByteType) o).getValue().equals(this.value);
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public int compareTo(Object o) {
        // Uses signed numeric order, so -3 sorts before 5; an argument of another type throws
        // ClassCastException.
        return this.value.compareTo(((ByteType) o).value);
    }

    @Override
    public void serialize(ByteBuf out) throws IOException {
        serializer.serialize(this, out);
    }

    @Override
    public ByteType copy() {
        // Unboxes and reboxes the value; Byte is immutable, so the copy stands alone.
        return new ByteType(this.getValue().byteValue());
    }
}
