/*
 * Carries one disseminated payload between nodes with its id and original sender, and supplies the
 * serializer that moves it into and out of a Netty ByteBuf. Both methods rely on the same field
 * order, so a change to one must be made to the other.
 */
package pt.unl.fct.di.novasys.protocols.dissemination.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Wire format is the message id as two longs, the original sender, an int length and the payload.
 */
public class GossipMessage extends ProtoMessage {
    public static final short MSG_ID = 203;

    /**
     * Registered on the shared channel by EpidemicDissemination; a frame is 16 bytes of UUID, the
     * sender through Host.serializer, a 4-byte length, then the payload bytes.
     */
    public static ISerializer<GossipMessage> serializer = new ISerializer<GossipMessage>() {
        @Override
        public void serialize(GossipMessage gm, ByteBuf out) throws IOException {
            out.writeLong(gm.msgId.getMostSignificantBits());
            out.writeLong(gm.msgId.getLeastSignificantBits());
            Host.serializer.serialize(gm.sender, out);
            out.writeInt(gm.msg.length);
            out.writeBytes(gm.msg);
        }

        @Override
        public GossipMessage deserialize(ByteBuf in) throws IOException {
            UUID msgId = new UUID(in.readLong(), in.readLong());
            Host sender = Host.serializer.deserialize(in);
            int len = in.readInt();
            // A corrupt length throws IOException before the array is allocated; e.g. len 100 with
            // 40 readable bytes fails, and so does -1.
            if (len < 0 || len > in.readableBytes())
                throw new IOException("Invalid payload size: " + len);
            byte[] msg = new byte[len];
            in.readBytes(msg);
            return new GossipMessage(msgId, sender, msg);
        }
    };

    private final UUID msgId;
    private final Host sender;
    /**
     * Held by reference; getMsg returns this same array, so a caller that changes it changes the
     * message.
     */
    private final byte[] msg;

    public GossipMessage(UUID msgId, Host sender, byte[] msg) {
        super(MSG_ID);
        this.msgId = msgId;
        this.sender = sender;
        this.msg = msg;
    }

    public UUID getMsgId() {
        return msgId;
    }

    public Host getSender() {
        return sender;
    }

    public byte[] getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "GossipMessage{" +
                "msgId=" + msgId +
                ", sender=" + sender +
                ", msg=" + msg.length + " bytes" +
                '}';
    }
}
