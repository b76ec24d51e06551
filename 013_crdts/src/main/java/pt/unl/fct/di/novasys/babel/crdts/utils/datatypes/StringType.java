/*
 * Wraps a String as a value tagged STRING, and the storage Utils UTF-8 helpers produce and read
 * its byte form. Equality, hashing and ordering defer to String, and toString returns the text
 * itself without decoration.
 */
package pt.unl.fct.di.novasys.babel.crdts.utils.datatypes;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.DataTypes;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

public class StringType extends SerializableType {
    private final String value;

    public StringType(String value) {
        super(DataTypes.STRING);
        this.value = value;
    }

    public static ISerializer<StringType> serializer = new ISerializer<StringType>() {
        @Override
        public void serialize(StringType stringType, ByteBuf out) {
            Utils.encodeUTF8(stringType.getValue(), out);
        }

        @Override
        public StringType deserialize(ByteBuf in) throws IOException {
            return new StringType(Utils.decodeUTF8(in));
        }
    };

    @Override
    public String getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof StringType)) return false;
        return ((StringType) o).getValue().equals(this.value);
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public int compareTo(Object o) {
        // Lexicographic by UTF-16 code units, so "B" sorts before "a".
        return this.value.compareTo(((StringType) o).value);
    }

    @Override
    public void serialize(ByteBuf out) throws IOException {
        serializer.serialize(this, out);
    }

    @Override
    public StringType copy() {
        // String.valueOf on a String returns that same immutable instance, so the copy shares it;
        // a null value would become the four-letter text "null".
        return new StringType(String.valueOf(this.getValue()));
    }

}
