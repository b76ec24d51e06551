/*
 * Message that carries collected bytes for one operation id. The wire form is the id and host
 * written by MessageUtils, then a length-prefixed byte array. deserialize reads them back in that
 * order and rejects a length that is negative or larger than the bytes left.
 */
package pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * COLLECT: carries the data of a node, or the aggregated data of a subtree, to its parent.
 */
public class Collect extends ProtoMessage {

    public static final short MSG_CODE = 2705;

    private final UUID opId;
    private final Host host;
    private final byte[] data;

    public Collect(UUID opId, Host host, byte[] data) {
        super(MSG_CODE);
        this.opId = opId;
        this.host = host;
        this.data = data;
    }

    public UUID getOpId() {
        return opId;
    }

    public Host getHost() {
        return host;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        // Prints only the length of data, not its bytes.
        return "Collect{opId=" + opId + ", host=" + host + ", data size=" + data.length + "}";
    }

    public static final ISerializer<Collect> serializer = new ISerializer<>() {
        @Override
        public void serialize(Collect m, ByteBuf out) throws IOException {
            MessageUtils.serialize(m.opId, m.host, out);
            // The length prefix is what lets deserialize size the array.
            out.writeInt(m.data.length);
            out.writeBytes(m.data);
        }

        @Override
        public Collect deserialize(ByteBuf in) throws IOException {
            // The id and host are read the way MessageUtils.serialize wrote them: two longs, then
            // Host.serializer.
            UUID opId = MessageUtils.readUUID(in);
            Host host = Host.serializer.deserialize(in);
            int size = in.readInt();
            // With 20 bytes left, a size of 21 throws here instead of allocating a large array or
            // reading past the buffer.
            if (size < 0 || size > in.readableBytes())
                throw new IOException("Invalid data size: " + size);
            byte[] data = new byte[size];
            in.readBytes(data);
            return new Collect(opId, host, data);
        }
    };
}
