/*
 * Pairs an operation type with opaque content bytes and gives it a wire format: the enum ordinal
 * as a four-byte int, then the content as a length-prefixed byte array. Equality and hashing
 * compare array contents rather than array references, so two payloads decoded separately from the
 * same bytes are equal and hash alike.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils;

import static pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers.byteArraySerializer;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Bytes;

public record OpPayload(CommonOperationType opType, byte[] contentPayload) {
    public static final ISerializer<OpPayload> serializer = new ISerializer<>() {
        @Override
        public void serialize(OpPayload payload, ByteBuf byteBuf) throws IOException {
            byteBuf.writeInt(payload.opType().ordinal());
            byteArraySerializer.serialize(payload.contentPayload(), byteBuf);
        }

        @Override
        public OpPayload deserialize(ByteBuf byteBuf) throws IOException {
            // The ordinal maps back by position in values(), so reordering the enum changes what
            // old bytes decode to; an ordinal outside the range throws
            // ArrayIndexOutOfBoundsException.
            CommonOperationType opType = CommonOperationType.values()[byteBuf.readInt()];
            byte[] contentPayload = byteArraySerializer.deserialize(byteBuf);
            return new OpPayload(opType, contentPayload);
        }
    };

    @Override
    public String toString() {
        return String.format("OpPayload{opType=%s, contentPayload=%s}", opType, Bytes.of(contentPayload));
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;

        if (object instanceof OpPayload opPayload) {
            return Objects.deepEquals(contentPayload, opPayload.contentPayload) && opType == opPayload.opType;
        }
        else return false;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode keeps the hash consistent with the content-based equals.
        return Objects.hash(opType, Arrays.hashCode(contentPayload));
    }
}
