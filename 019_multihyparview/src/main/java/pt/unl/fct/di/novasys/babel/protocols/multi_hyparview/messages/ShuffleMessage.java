/*
 * Carries a shuffle offer: the origin peer with its signed topics, a sample of peers, a sequence
 * number and the sender's certificate. The static serializer writes the body in a fixed order
 * (origin, sample, sequence number, certificate), and deserializeBody reads the fields back in
 * that same order, so the two methods must change together.
 */
package pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.crypto.Certificate;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedMessageSerializer;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.utils.PeerWithTopics;

/**
 * Offers a sample of the sender's active and passive peers; the receiver answers with a ShuffleReplyMessage carrying the same sequence number.
 */
public class ShuffleMessage extends AuthenticatedMessage {

    public static final short MSG_CODE = 209;

    public static final SignedMessageSerializer<ShuffleMessage> serializer = new SignedMessageSerializer<>() {
        @Override
        public void serializeBody(ShuffleMessage msg, ByteBuf out) throws IOException {
            // The origin goes out with its topics, version and signature, so the receiver gets the
            // full signed entry rather than a bare host.
            PeerWithTopics.serializer.serialize(msg.origin, out);
            writePeers(msg.sample, out);
            // The sequence number is written as two bytes, after the sample and before the
            // certificate, matching the read order below.
            out.writeShort(msg.seqNum);
            writeCertificate(msg.certificate, out);
        }

        @Override
        public ShuffleMessage deserializeBody(ByteBuf in) throws IOException {
            PeerWithTopics origin = PeerWithTopics.serializer.deserialize(in);
            Set<PeerWithTopics> sample = readPeers(in);
            short seq = in.readShort();
            // The certificate is read last because serializeBody writes it last; reading it
            // earlier would shift every field.
            return new ShuffleMessage(origin, sample, seq, readCertificate(in));
        }
    };

    private final PeerWithTopics origin;
    private final Set<PeerWithTopics> sample;
    private final short seqNum;

    public ShuffleMessage(PeerWithTopics origin, Set<PeerWithTopics> sample, short seqNum, Certificate certificate) {
        super(MSG_CODE, certificate);
        this.origin = origin;
        // The sample is kept as given, not copied.
        this.sample = sample;
        this.seqNum = seqNum;
    }

    public PeerWithTopics getOrigin() {
        return origin;
    }

    public short getSeqNum() {
        return seqNum;
    }

    @Override
    public SignedMessageSerializer<ShuffleMessage> getSerializer() {
        return serializer;
    }

    @Override
    public String toString() {
        return "ShuffleMessage{origin=" + origin + ", seq=" + seqNum + ", sample=" + sample + "}";
    }

    public Set<PeerWithTopics> getSample() {
        return sample;
    }

    /**
     * A new mutable set with the sample plus the origin.
     */
    public Set<PeerWithTopics> getFullSample() {
        // Copying first leaves the message's own sample unchanged. Equality is by host, so if the
        // origin is already in the sample the set does not grow; a sample of 3 that holds the
        // origin stays at 3, otherwise it becomes 4.
        Set<PeerWithTopics> full = new HashSet<>(sample);
        full.add(origin);
        return full;
    }
}
