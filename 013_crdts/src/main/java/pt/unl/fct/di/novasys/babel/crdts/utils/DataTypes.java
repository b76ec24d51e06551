package pt.unl.fct.di.novasys.babel.crdts.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Tags of the value types a CRDT can hold (see SerializableType.deserializeDataType).
 */
public enum DataTypes {
    BOOLEAN, BYTE, SHORT, INTEGER, LONG, FLOAT, DOUBLE, STRING, BYTEARRAY, REPLICA;

    public static ISerializer<DataTypes> serializer = new ISerializer<>() {
        @Override
        public void serialize(DataTypes dataType, ByteBuf out) throws IOException {
            // Written by constant name, like the other enums of the storage API.
            Utils.encodeUTF8(dataType.toString(), out);
        }

        @Override
        public DataTypes deserialize(ByteBuf in) throws IOException {
            return DataTypes.valueOf(Utils.decodeUTF8(in));
        }
    };
}
