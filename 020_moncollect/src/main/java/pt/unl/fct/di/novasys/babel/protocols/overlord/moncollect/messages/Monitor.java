/*
 * Message that carries an operation id and a host, with no payload. Its serializer uses only the
 * MessageUtils header, so its wire form is the id's two longs followed by the host, the same
 * prefix that Collect puts before its data.
 */
package pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * MONITOR: asks a tree node to collect its data and its children's for operation opId.
 */
public class Monitor extends ProtoMessage {

    /**
     * One below Collect's 2705; the two messages share a header but are told apart by this code.
     */
    public static final short MSG_CODE = 2704;

    private final UUID opId;
    /**
     * Carried as given by the sender.
     */
    private final Host host;

    public Monitor(UUID opId, Host host) {
        super(MSG_CODE);
        this.opId = opId;
        this.host = host;
    }

    public UUID getOpId() {
        return opId;
    }

    public Host getHost() {
        return host;
    }

    @Override
    public String toString() {
        return "Monitor{opId=" + opId + ", host=" + host + "}";
    }

    public static final ISerializer<Monitor> serializer = new ISerializer<>() {
        @Override
        public void serialize(Monitor m, ByteBuf out) throws IOException {
            // Nothing follows the header, so the body ends after the host.
            MessageUtils.serialize(m.opId, m.host, out);
        }

        @Override
        public Monitor deserialize(ByteBuf in) throws IOException {
            // The UUID is read before the host because Java evaluates constructor arguments from
            // left to right, matching the write order in MessageUtils.serialize.
            return new Monitor(MessageUtils.readUUID(in), Host.serializer.deserialize(in));
        }
    };
}
