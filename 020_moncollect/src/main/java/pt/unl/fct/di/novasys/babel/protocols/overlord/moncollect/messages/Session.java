/*
 * Defines the SESSION message, by which a node invites a neighbour into operation opId's tree
 * under itself. Its wire format is the same UUID-then-host pair as PRUNE and SESSION_OK, and only
 * MSG_CODE tells them apart.
 */
package pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * SESSION: invites a neighbour to join the tree of operation opId under the sender.
 */
public class Session extends ProtoMessage {

    public static final short MSG_CODE = 2701;

    private final UUID opId;
    private final Host host;

    public Session(UUID opId, Host host) {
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
        return "Session{opId=" + opId + ", host=" + host + "}";
    }

    public static final ISerializer<Session> serializer = new ISerializer<>() {
        @Override
        public void serialize(Session m, ByteBuf out) throws IOException {
            MessageUtils.serialize(m.opId, m.host, out);
        }

        @Override
        public Session deserialize(ByteBuf in) throws IOException {
            // Field order on read is UUID, then host. Any change to MessageUtils.serialize has to
            // keep this order, or deserialization would misread both fields.
            return new Session(MessageUtils.readUUID(in), Host.serializer.deserialize(in));
        }
    };
}
