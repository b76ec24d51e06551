/*
 * Wraps a boxed Integer as a CRDT value held under the INTEGER tag. Equality, hashing and ordering
 * all go to the wrapped Integer, so two wrappers of the same number are interchangeable as set
 * members or map keys. The static serializer writes only the bare four-byte int, with no tag, so a
 * reader must already know the value is an integer before calling deserialize.
 */
package pt.unl.fct.di.novasys.babel.crdts.utils.datatypes;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.DataTypes;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Wraps a boxed Integer under the INTEGER tag.
 */
public class IntegerType extends SerializableType {
    private final Integer value;

    public IntegerType(Integer value) {
        super(DataTypes.INTEGER);
        this.value = value;
    }

    public static ISerializer<IntegerType> serializer = new ISerializer<IntegerType>() {
        @Override
        public void serialize(IntegerType intType, ByteBuf out) {
            // Precondition: value is non-null, since intValue() unboxes it before writing.
            out.writeInt(intType.value.intValue());
        }

        @Override
        public IntegerType deserialize(ByteBuf in) {
            return new IntegerType(in.readInt());
        }
    };

    @Override
    public Integer getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return this.value.toString();
    }

    @Override
    public boolean equals(Object o) {
        // The instance check comes first, so an IntegerType never equals a LongType that holds the
        // same number.
        if(!(o instanceof IntegerType)) return false;
        return ((IntegerType) o).getValue().equals(this.value);
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public int compareTo(Object o) {
        // The argument is cast, so comparing with anything but an IntegerType throws
        // ClassCastException; for example, 3 compared with 7 gives a negative result.
        return this.value.compareTo(((IntegerType) o).value);
    }

    @Override
    public void serialize(ByteBuf out) throws IOException {
        serializer.serialize(this, out);
    }

    @Override
    public IntegerType copy() {
        return new IntegerType(this.getValue().intValue());
    }
}
