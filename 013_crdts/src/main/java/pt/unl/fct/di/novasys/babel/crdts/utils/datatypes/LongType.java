/*
 * Wraps a boxed Long as a CRDT value held under the LONG tag. Equality, hashing and ordering all
 * go to the wrapped Long. The static serializer writes only the bare eight-byte long, with no tag,
 * so a reader must already know the value is a long before calling deserialize.
 */
package pt.unl.fct.di.novasys.babel.crdts.utils.datatypes;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.DataTypes;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Wraps a boxed Long under the LONG tag.
 */
public class LongType extends SerializableType {
    private final Long value;

    public LongType(Long value) {
        super(DataTypes.LONG);
        this.value = value;
    }

    public static ISerializer<LongType> serializer = new ISerializer<LongType>() {
        @Override
        public void serialize(LongType longType, ByteBuf out) {
            // Precondition: value is non-null, since longValue() unboxes it before writing.
            out.writeLong(longType.value.longValue());
        }

        @Override
        public LongType deserialize(ByteBuf in) {
            return new LongType(in.readLong());
        }
    };

    @Override
    public Long getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return this.value.toString();
    }

    @Override
    public boolean equals(Object o) {
        // The instance check comes first, so a LongType never equals an IntegerType that holds the
        // same number.
        if(!(o instanceof LongType)) return false;
        return ((LongType) o).getValue().equals(this.value);
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public int compareTo(Object o) {
        // The argument is cast, so comparing with anything but a LongType throws
        // ClassCastException; for example, 9 compared with 2 gives a positive result.
        return this.value.compareTo(((LongType) o).value);
    }

    @Override
    public void serialize(ByteBuf out) throws IOException {
        serializer.serialize(this, out);
    }

    @Override
    public LongType copy() {
        return new LongType(this.getValue().longValue());
    }
}
