/*
 * Carries an operation id, an optional hybrid timestamp and a byte payload as message 402. The
 * serializer writes a presence flag ahead of the timestamp, so a null hlc round-trips as null, and
 * writes the payload length ahead of its bytes. deserialize reads in the same order and rejects a
 * length that is negative or larger than the bytes left.
 */
package pt.unl.fct.di.novasys.babel.adapters.arboreal.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.adapters.arboreal.utils.HybridTimestamp;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * The Arboreal server's answer to a RequestMessage: the data read (empty for writes) and, when the
 * server has one, the hybrid timestamp of the value.
 */
public class ResponseMessage extends ProtoMessage {
    public static final short ID = 402;

    private final long opId;
    private final HybridTimestamp hlc;
    /**
     * Must be non-null when serialized, since serialize reads data.length; an empty array encodes
     * as a zero length.
     */
    private final byte[] data;

    public ResponseMessage(long opId, HybridTimestamp hlc, byte[] data) {
        super(ID);
        this.opId = opId;
        this.hlc = hlc;
        this.data = data;
    }

    public long getOpId() {
        return opId;
    }

    public HybridTimestamp getHlc() {
        return hlc;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * [long opId][boolean has hlc][hlc][int length][data].
     */
    public static ISerializer<? extends ProtoMessage> serializer = new ISerializer<ResponseMessage>() {
        @Override
        public void serialize(ResponseMessage msg, ByteBuf out) throws IOException {
            out.writeLong(msg.opId);
            // The flag lets a missing timestamp take no bytes. For a 3-byte payload the message is
            // 8+1+16+4+3 = 32 bytes with a timestamp and 8+1+4+3 = 16 without.
            out.writeBoolean(msg.hlc != null);
            if (msg.hlc != null)
                HybridTimestamp.serializer.serialize(msg.hlc, out);
            out.writeInt(msg.data.length);
            out.writeBytes(msg.data);
        }

        @Override
        public ResponseMessage deserialize(ByteBuf in) throws IOException {
            long opId = in.readLong();
            HybridTimestamp hlc = in.readBoolean() ? HybridTimestamp.serializer.deserialize(in) : null;
            int length = in.readInt();
            // Checked before allocating, so a corrupt length cannot create a huge array or read
            // past the buffer.
            if (length < 0 || length > in.readableBytes())
                throw new IOException("Invalid data length: " + length);
            byte[] data = new byte[length];
            in.readBytes(data);
            return new ResponseMessage(opId, hlc, data);
        }
    };
}
