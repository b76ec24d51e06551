/*
 * Carries a sequence number, the origin host, a mutable hop counter and a list of sampled hosts.
 * The static host-list helpers set the list encoding as a 16-bit count followed by each Host.
 * ShuffleReplyMessage reuses these helpers, so both messages encode their samples the same way.
 * The serializer writes seq, origin, ttl and sample in that order, and reads them back in that
 * order.
 */
package pt.unl.fct.di.novasys.babel.protocols.hyparview.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Random walk carrying a sample of the origin's views. The node where the walk ends merges the
 * sample into its passive view and answers the origin with a ShuffleReplyMessage.
 */
public class ShuffleMessage extends ProtoMessage {

    public final static short MSG_CODE = 416;

    private final int sequenceNumber;
    private final Host origin;
    /**
     * Mutable so that decrementTTL can lower it in place. A later serialize writes the current
     * value.
     */
    private short ttl;
    /**
     * The list passed to the constructor is stored as is, and getSample returns that same list.
     */
    private final List<Host> sample;

    public ShuffleMessage(int sequenceNumber, Host origin, short ttl, List<Host> sample) {
        super(MSG_CODE);
        this.sequenceNumber = sequenceNumber;
        this.origin = origin;
        this.ttl = ttl;
        this.sample = sample;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public Host getOrigin() {
        return origin;
    }

    public short getTTL() {
        return ttl;
    }

    /**
     * Pre-decrement, so the lowered value is returned: a ttl of 1 returns 0.
     */
    public short decrementTTL() {
        return --ttl;
    }

    public List<Host> getSample() {
        return sample;
    }

    @Override
    public String toString() {
        return "ShuffleMessage{seq=" + sequenceNumber + ", origin=" + origin + ", ttl=" + ttl + ", sample=" + sample + "}";
    }

    /**
     * Package-private so that ShuffleReplyMessage can share the encoding. The size goes out
     * through writeShort, which keeps only the low 16 bits: a list of 40000 hosts is written as a
     * count that reads back as -25536.
     */
    static void serializeHosts(List<Host> hosts, ByteBuf out) throws IOException {
        out.writeShort(hosts.size());
        for (Host h : hosts)
            Host.serializer.serialize(h, out);
    }

    static List<Host> deserializeHosts(ByteBuf in) throws IOException {
        // readShort is signed, so any count of 32768 or more comes back negative and is rejected
        // below instead of sizing the list.
        int size = in.readShort();
        if (size < 0)
            throw new IOException("Invalid sample size: " + size);
        List<Host> hosts = new ArrayList<>(size);
        for (int i = 0; i < size; i++)
            hosts.add(Host.serializer.deserialize(in));
        return hosts;
    }

    /**
     * Layout is a 4-byte seq, then the origin Host, a 2-byte ttl and the host list. A negative
     * list count makes deserialize throw IOException.
     */
    public static final ISerializer<ShuffleMessage> serializer = new ISerializer<>() {
        @Override
        public void serialize(ShuffleMessage m, ByteBuf out) throws IOException {
            out.writeInt(m.sequenceNumber);
            Host.serializer.serialize(m.origin, out);
            out.writeShort(m.ttl);
            serializeHosts(m.sample, out);
        }

        @Override
        public ShuffleMessage deserialize(ByteBuf in) throws IOException {
            int seq = in.readInt();
            Host origin = Host.serializer.deserialize(in);
            short ttl = in.readShort();
            return new ShuffleMessage(seq, origin, ttl, deserializeHosts(in));
        }
    };
}
