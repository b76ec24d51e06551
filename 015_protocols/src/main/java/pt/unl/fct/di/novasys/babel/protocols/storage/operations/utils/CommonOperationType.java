package pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

/*
    Supported Operations with TYPES
*/
public enum CommonOperationType {
    /**
     * Every operation class in the storage API shares this single set of types.
     */
    INSERT, UPDATE, DELETE, READ, CREATE, DROP, CREATE_KEYSPACE, CREATE_COLLECTION, DROP_KEYSPACE, DROP_COLLECTION,
    UPSERT, CREATE_OBJECT, DELETE_OBJECT;

    public static ISerializer<CommonOperationType> serializer = new ISerializer<CommonOperationType>() {

        @Override
        public void serialize(CommonOperationType type, ByteBuf out) throws IOException {
            // Encoded by constant name, like CommonOperationStatus.
            Utils.encodeUTF8(type.toString(), out);
        }

        @Override
        public CommonOperationType deserialize(ByteBuf in) throws IOException {
            return CommonOperationType.valueOf(Utils.decodeUTF8(in));
        }
    };
}
