/*
 * Wraps a Boolean as a tagged, comparable and copyable value. On the wire it is one byte with no
 * tag, and callers such as Matrix and MatrixTriple write the BOOLEAN tag before it.
 */
package pt.unl.fct.di.novasys.babel.crdts.utils.datatypes;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.DataTypes;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Wraps a boxed Boolean under the BOOLEAN tag.
 */
public class BooleanType extends SerializableType {
    private final Boolean value;

    public BooleanType(Boolean value) {
        super(DataTypes.BOOLEAN);
        this.value = value;
    }

    public static ISerializer<BooleanType> serializer = new ISerializer<BooleanType>() {
        @Override
        public void serialize(BooleanType booleanType, ByteBuf out) {
            out.writeBoolean(booleanType.value.booleanValue());
        }

        @Override
        public BooleanType deserialize(ByteBuf in) {
            return new BooleanType(in.readBoolean());
        }
    };

    @Override
    public Boolean getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return this.value.toString();
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof BooleanType)) return false;
        // Compares the wrapped values, so two separate BooleanType(true) instances are equal and
        // share a hash code.
        return ((BooleanType) o).getValue().equals(this.value);
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public int compareTo(Object o) {
        // Casts o, so comparing with another type throws ClassCastException; false orders before
        // true.
        return this.value.compareTo(((BooleanType) o).value);
    }

    @Override
    public void serialize(ByteBuf out) throws IOException {
        serializer.serialize(this, out);
    }

    @Override
    public BooleanType copy() {
        // Re-boxes the primitive, giving a new wrapper around the same value.
        return new BooleanType(this.getValue().booleanValue());
    }
}
