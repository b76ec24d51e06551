/*
 * Defines SESSION_OK, sent back up the tree once the sender's subtree is set up, confirming the
 * sender as a child of the receiver for operation opId.
 */
package pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * SESSION_OK: the sender's subtree is set up and the sender is a child of the receiver.
 */
public class SessionOk extends ProtoMessage {

    /**
     * Must differ from 2701 and 2702, since SESSION and PRUNE share this exact payload layout and
     * the code alone tells the three apart.
     */
    public static final short MSG_CODE = 2703;

    private final UUID opId;
    private final Host host;

    public SessionOk(UUID opId, Host host) {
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
        return "SessionOk{opId=" + opId + ", host=" + host + "}";
    }

    public static final ISerializer<SessionOk> serializer = new ISerializer<>() {
        @Override
        public void serialize(SessionOk m, ByteBuf out) throws IOException {
            MessageUtils.serialize(m.opId, m.host, out);
        }

        @Override
        public SessionOk deserialize(ByteBuf in) throws IOException {
            // Mirrors the serializer: the id comes first, then the host written by MessageUtils.
            return new SessionOk(MessageUtils.readUUID(in), Host.serializer.deserialize(in));
        }
    };
}
