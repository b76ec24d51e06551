/*
 * A membership message that carries a set of hosts and has its own serializer. The serializer
 * writes an int count, then each host encoded by Host.serializer, and deserialize reads that same
 * layout back into a new message.
 */
package pt.unl.fct.di.novasys.protocols.membership.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

public class SampleMessage extends ProtoMessage {
    public static final short MSG_ID = 101;

    /**
     * Both methods share the wire layout: a 4-byte count, then that many host encodings in the
     * set's iteration order.
     */
    public static ISerializer<SampleMessage> serializer = new ISerializer<SampleMessage>() {
        @Override
        public void serialize(SampleMessage sm, ByteBuf out) throws IOException {
            out.writeInt(sm.sample.size());
            for (Host h : sm.sample) {
                Host.serializer.serialize(h, out);
            }
        }

        @Override
        public SampleMessage deserialize(ByteBuf in) throws IOException {
            Set<Host> ss;
            int s = in.readInt();
            if (s < 0)
                throw new IOException("Invalid sample size: " + s);
            // The capacity is capped by the readable bytes, so a very large declared count cannot
            // force a large up-front allocation. Load factor 1.0 avoids a resize when the count
            // matches the data. Duplicate hosts on the wire collapse into one entry.
            ss = new HashSet<>(Math.min(s, in.readableBytes()), 1.0f);
            for (int i = 0; i < s; i++)
                ss.add(Host.serializer.deserialize(in));
            return new SampleMessage(ss);
        }
    };

    private final Set<Host> sample;

    public SampleMessage(Set<Host> sample) {
        super(MSG_ID);
        this.sample = sample;
    }

    public Set<Host> getSample() {
        return sample;
    }

    @Override
    public String toString() {
        return "SampleMessage{" +
                "sample=" + sample +
                '}';
    }
}
