/*
 * Wraps a boxed Short as a value tagged SHORT, written as two bytes; equality, hashing and
 * ordering defer to Short.
 */
package pt.unl.fct.di.novasys.babel.crdts.utils.datatypes;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.DataTypes;
import pt.unl.fct.di.novasys.network.ISerializer;

public class ShortType extends SerializableType {
    private final Short value;

    public ShortType(Short value) {
        super(DataTypes.SHORT);
        this.value = value;
    }

    public static ISerializer<ShortType> serializer = new ISerializer<ShortType>() {
        @Override
        public void serialize(ShortType shortType, ByteBuf out) {
            // writeShort puts two bytes in big-endian order, so 258 goes out as 1 then 2; a null
            // value fails on unboxing.
            out.writeShort(shortType.value.shortValue());
        }

        @Override
        public ShortType deserialize(ByteBuf in) {
            return new ShortType(in.readShort());
        }
    };

    @Override
    public Short getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return this.value.toString();
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof ShortType)) return false;
        return ((ShortType) o).getValue().equals(this.value);
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public int compareTo(Object o) {
        // Uses signed numeric order, so -1 sorts before 300; a non-ShortType argument throws
        // ClassCastException.
        return this.value.compareTo(((ShortType) o).value);
    }

    @Override
    public void serialize(ByteBuf out) throws IOException {
        serializer.serialize(this, out);
    }

    @Override
    public ShortType copy() {
        // Unboxes and reboxes the value; Short is immutable, so the copy cannot be changed through
        // the original.
        return new ShortType(this.getValue().shortValue());
    }
}
