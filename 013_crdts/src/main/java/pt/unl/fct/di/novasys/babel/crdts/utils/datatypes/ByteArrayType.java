/*
 * Wraps a byte array as a value tagged BYTEARRAY. The array is stored and returned by reference,
 * and copy clones it. On the wire it is a four-byte length followed by the bytes, and reading
 * checks that length against what remains before allocating. Equality and hashing follow the array
 * contents, while ordering looks only at length.
 */
package pt.unl.fct.di.novasys.babel.crdts.utils.datatypes;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Arrays;

import pt.unl.fct.di.novasys.babel.crdts.utils.DataTypes;
import pt.unl.fct.di.novasys.network.ISerializer;

public class ByteArrayType extends SerializableType {
    private final byte[] value;

    public ByteArrayType(byte[] value) {
        super(DataTypes.BYTEARRAY);
        this.value = value;
    }

    public static ISerializer<ByteArrayType> serializer = new ISerializer<ByteArrayType>() {
        @Override
        public void serialize(ByteArrayType byteType, ByteBuf out) {
            out.writeInt(byteType.getValue().length);
            out.writeBytes(byteType.getValue());
        }

        @Override
        public ByteArrayType deserialize(ByteBuf in) {
            int length = in.readInt();
            // A negative length, or one larger than the bytes left, is refused: a header of 10
            // with 6 readable bytes throws before any array is made.
            if (length < 0 || length > in.readableBytes())
                throw new IndexOutOfBoundsException("Invalid byte array length: " + length);
            byte[] bytes = new byte[length];
            in.readBytes(bytes);
            return new ByteArrayType(bytes);
        }
    };

    @Override
    public byte[] getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return Arrays.toString(this.value);
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof ByteArrayType)) return false;
        return Arrays.equals(((ByteArrayType) o).getValue(), this.value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.value);
    }

    @Override
    public int compareTo(Object o) {
        // Only lengths are compared, so {1,2} and {9,9} compare as 0 even though equals says they
        // differ.
        return Integer.compare(this.value.length, ((ByteArrayType) o).getValue().length);
    }

    @Override
    public void serialize(ByteBuf out) throws IOException {
        serializer.serialize(this, out);
    }

    @Override
    public ByteArrayType copy() {
        return new ByteArrayType(this.value.clone());
    }
}
