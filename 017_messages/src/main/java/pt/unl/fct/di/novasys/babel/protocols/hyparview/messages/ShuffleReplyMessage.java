/*
 * Pairs a sequence number with a list of hosts. The serializer writes the number as a 4-byte int
 * and encodes the list through ShuffleMessage's helpers, so the sample bytes match those of a
 * ShuffleMessage.
 */
package pt.unl.fct.di.novasys.babel.protocols.hyparview.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.List;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Answer to a ShuffleMessage: a sample of the passive view of the node where the walk ended.
 */
public class ShuffleReplyMessage extends ProtoMessage {

    public final static short MSG_CODE = 417;

    /**
     * Sent as a 4-byte int ahead of the sample. It is fixed at construction.
     */
    private final int sequenceNumber;
    /**
     * Stored without copying, and getSample hands out this same list.
     */
    private final List<Host> sample;

    public ShuffleReplyMessage(int sequenceNumber, List<Host> sample) {
        super(MSG_CODE);
        this.sequenceNumber = sequenceNumber;
        this.sample = sample;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public List<Host> getSample() {
        return sample;
    }

    @Override
    public String toString() {
        return "ShuffleReplyMessage{seq=" + sequenceNumber + ", sample=" + sample + "}";
    }

    /**
     * Layout is the int seq, then a 16-bit host count and the hosts. A negative count read back
     * makes deserialize throw IOException.
     */
    public static final ISerializer<ShuffleReplyMessage> serializer = new ISerializer<>() {
        @Override
        public void serialize(ShuffleReplyMessage m, ByteBuf out) throws IOException {
            out.writeInt(m.sequenceNumber);
            ShuffleMessage.serializeHosts(m.sample, out);
        }

        @Override
        public ShuffleReplyMessage deserialize(ByteBuf in) throws IOException {
            int seq = in.readInt();
            return new ShuffleReplyMessage(seq, ShuffleMessage.deserializeHosts(in));
        }
    };
}
