/*
 * Signed request to become the receiver's neighbor in a set of topics, carrying the origin peer
 * and a priority flag that allows the request to evict an existing neighbor. The body is the
 * sorted topic set, the certificate, the origin, then the flag, and deserializeBody reads them in
 * that same order into a new message.
 */
package pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.crypto.Certificate;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedMessageSerializer;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.utils.PeerWithTopics;

/**
 * Asks to become the receiver's neighbor in the given topics; a priority request may evict a
 * neighbor.
 */
public class NeighborRequestMessage extends AuthenticatedMessage {

    public static final short MSG_CODE = 207;

    public static final SignedMessageSerializer<NeighborRequestMessage> serializer = new SignedMessageSerializer<>() {
        @Override
        public void serializeBody(NeighborRequestMessage msg, ByteBuf out) throws IOException {
            // writeStrings sorts the topics, so equal sets encode to equal bytes.
            writeStrings(msg.topics, out);
            writeCertificate(msg.certificate, out);
            PeerWithTopics.serializer.serialize(msg.origin, out);
            // The flag is the last byte of the body; it is read only after the origin has been
            // fully decoded.
            out.writeBoolean(msg.priority);
        }

        @Override
        public NeighborRequestMessage deserializeBody(ByteBuf in) throws IOException {
            // The topics come back in a HashSet, not in the set type the sender used.
            Set<String> topics = readStrings(in);
            Certificate cert = readCertificate(in);
            PeerWithTopics origin = PeerWithTopics.serializer.deserialize(in);
            return new NeighborRequestMessage(topics, cert, origin, in.readBoolean());
        }
    };

    private final Set<String> topics;
    private final PeerWithTopics origin;
    private final boolean priority;

    public NeighborRequestMessage(Set<String> topics, Certificate certificate, PeerWithTopics origin, boolean priority) {
        super(MSG_CODE, certificate);
        this.topics = topics;
        this.origin = origin;
        this.priority = priority;
    }

    public Set<String> getTopics() {
        return topics;
    }

    public PeerWithTopics getOrigin() {
        return origin;
    }

    public boolean isPriority() {
        return priority;
    }

    @Override
    public SignedMessageSerializer<NeighborRequestMessage> getSerializer() {
        return serializer;
    }

    @Override
    public String toString() {
        return "NeighborRequestMessage{topics=" + topics + ", origin=" + origin + ", priority=" + priority + "}";
    }
}
