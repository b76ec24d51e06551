/*
 * Outcome codes shared by storage operations, serialized by constant name as UTF-8 through Utils
 * and parsed back with valueOf. Adding constants keeps existing encodings readable, but renaming
 * or removing one makes older encodings fail with IllegalArgumentException when read.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

public enum CommonOperationStatus {
    OK, ERROR, NOT_SUPPORTED, SERVICE_UNAVAILABLE, NOT_APPLIED, CONFLICT, UNAUTHORIZED, NOT_FOUND;

    public static ISerializer<CommonOperationStatus> serializer = new ISerializer<CommonOperationStatus>() {

        @Override
        public void serialize(CommonOperationStatus status, ByteBuf out) throws IOException {
            Utils.encodeUTF8(status.toString(), out);
        }

        @Override
        public CommonOperationStatus deserialize(ByteBuf in) throws IOException {
            return CommonOperationStatus.valueOf(Utils.decodeUTF8(in));
        }
    };

}
