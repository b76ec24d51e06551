/*
 * Defines the PRUNE message of MON-Collect, which tells the receiver that the sender will not be
 * its child in operation opId's tree. It carries the operation id and a host, and serializes them
 * through MessageUtils.
 */
package pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * PRUNE: the sender will not be a child in the tree of operation opId.
 */
public class Prune extends ProtoMessage {

    public static final short MSG_CODE = 2702;

    private final UUID opId;
    private final Host host;

    public Prune(UUID opId, Host host) {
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
        return "Prune{opId=" + opId + ", host=" + host + "}";
    }

    public static final ISerializer<Prune> serializer = new ISerializer<>() {
        @Override
        public void serialize(Prune m, ByteBuf out) throws IOException {
            MessageUtils.serialize(m.opId, m.host, out);
        }

        @Override
        public Prune deserialize(ByteBuf in) throws IOException {
            // Reads the UUID before the host, so MessageUtils.serialize must write them in that
            // same order for a round trip to rebuild an equal message.
            return new Prune(MessageUtils.readUUID(in), Host.serializer.deserialize(in));
        }
    };
}
